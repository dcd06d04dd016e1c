/*
 * Re-sends the push token at startup only for a device that holds a user id and is in state
 * REGISTERED. Even then it sends only when the messaging service's current token is non-null and
 * differs from the stored one.
 */
package co.ralbevio.mobile.push.sdk.registration;

import android.app.Application;

import core.TokenUpdater;
import mce.sdk.RegistrationManager;
import mce.sdk.RegistrationState;
import messaging.MessagingServiceManager;
import registration.Registration;

/**
 * Checks the registration when the SDK starts.
 */
public class RegistrationChecker {

    /**
     * Sends the messaging service's push token to the server when it is not the one the registered
     * device keeps. A device that is not registered yet gets its token with the registration.
     *
     * @param app the application
     */
    public static void check(Application app) {
        Registration registration = RegistrationManager.getInstance().getRegistration(app);
        // A missing user id alone is enough to skip, whatever the stored state.
        if (registration.getUserId() == null || !RegistrationState.REGISTERED.equals(RegistrationManager.getInstance().getRegistrationState(app))) {
            return;
        }
        String token = MessagingServiceManager.getHandler(app).getToken(app);
        // A null token is never sent. For example, a stored token a and a current token b call
        // TokenUpdater, while equal tokens do nothing.
        if (token != null && !token.equals(registration.getToken())) {
            TokenUpdater.update(app, token);
        }
    }
}

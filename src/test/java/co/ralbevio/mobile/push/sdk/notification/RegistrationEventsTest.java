/*
 * Covers registration and what follows from it. Events tracked before registration must be sent
 * once it completes, along with later ones. A user erased on the server must stop the SDK. Turning
 * notifications off in the system settings must be stored, reported to the server as an event, and
 * then block later pushes.
 */
package co.ralbevio.mobile.push.sdk.notification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;

import com.google.firebase.messaging.FirebaseMessaging;

import java.util.Arrays;
import java.util.Date;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import co.ralbevio.mobile.push.sdk.registration.RegistrationPreferences;
import events.NotificationEvent;
import events.SdkEvent;
import mce.sdk.RegistrationManager;
import mce.sdk.RegistrationState;
import mce.server.StubServer;
import registration.Registration;
import settings.SdkSettings;
import tracking.EventTracker;

/** Registration, events reaching the server, the system's notification setting. */
@RunWith(RobolectricTestRunner.class)
public class RegistrationEventsTest extends PushTestBase {

    @Test
    public void registersAndSendsEventsTrackedBeforeAndAfter() throws Exception {
        // Tracked before any registration exists; it must still reach the server afterwards as the
        // first event.
        EventTracker.track(app, new NotificationEvent("t", "before", new Date(), null, null, null), false);
        StubServer.User user = register();
        Registration registration = RegistrationManager.getInstance().getRegistration(app);
        assertEquals(user.channelId, registration.getChannelId());
        // The server must receive the app key key1, the SDK's device id and the FCM token.
        assertEquals(Arrays.asList("key1", registration.getDeviceId(), FirebaseMessaging.getInstance().getToken()),
                Arrays.asList(user.appKey, user.deviceId, user.token));
        await(() -> user.events.size() == 1);

        RegistrationManager.getEventsClient().sendEvent(app, new SdkEvent("after", new Date(), null));
        await(() -> user.events.size() == 2);
        assertEquals("after", user.events.get(1).getString("name"));
    }

    @Test
    public void userErasedByTheServerStopsTheSdk() throws Exception {
        // Erases the user, then sends an event so that the SDK hears the server refuse it.
        server.erase(register().userId);
        RegistrationManager.getEventsClient().sendEvent(app, new SdkEvent("x", new Date(), null));
        await(() -> {
            // The state is refreshed on every poll; the loop ends once the preferences mark the
            // SDK stopped, and the state must then read STOPPED.
            RegistrationManager.refreshState(app);
            return RegistrationPreferences.isSdkStopped(app);
        });
        assertEquals(RegistrationState.STOPPED, RegistrationManager.getInstance().getRegistrationState(app));
    }

    @Test
    public void systemSettingChangeIsStoredSentAndStopsPushes() throws Exception {
        StubServer.User user = register();
        shadowOf(app.getSystemService(NotificationManager.class)).setNotificationsEnabled(false);
        // With notifications now off in the system, the check must store uiPush as disabled and
        // queue exactly one uiPushDisabled event.
        NotificationsUtility.checkNotificationState(app);
        assertFalse(SdkSettings.isUiPushEnabled(app));
        assertEquals(Arrays.asList("uiPushDisabled"), events(user, SdkEvent.TYPE));

        // With UI pushes disabled, even a plain push with a title shows nothing.
        push(new JSONObject().put("subject", "Title"), new JSONObject());
        assertEquals(0, shown().size());
    }
}

/*
 * Implements MessagingService for the fcm type by asking FirebaseMessaging's default instance for
 * the push token; MessagingServiceManager.getHandler returns a new instance of it.
 */
package service;

import android.content.Context;

import com.google.firebase.messaging.FirebaseMessaging;

import mce.sdk.MessagingService;

/**
 * The handler of the fcm messaging service: Firebase Cloud Messaging gives the push token.
 */
public class PushServiceHandler implements MessagingService {

    /**
     * @param context the application context
     * @return Firebase's push token for this device
     */
    @Override
    public String getToken(Context context) {
        // The context argument is not used here.
        return FirebaseMessaging.getInstance().getToken();
    }
}

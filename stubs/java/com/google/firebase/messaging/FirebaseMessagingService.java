// Stand-in for Firebase Cloud Messaging's FirebaseMessagingService: the Service that receives pushes
// and token changes; the host (or a test) delivers them by calling the callbacks.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Base class of a push receiving service.
 */
public class FirebaseMessagingService extends Service {

    /**
     * Called for each push delivered to the app. Does nothing by default.
     *
     * @param message the push
     */
    public void onMessageReceived(RemoteMessage message) {
    }

    /**
     * Called when the push token changes. Does nothing by default.
     *
     * @param token the new token
     */
    public void onNewToken(String token) {
    }

    /**
     * This service is not bound.
     *
     * @param intent the bind intent
     * @return null
     */
    @Override
    public IBinder onBind(Intent intent) {
        // The library's messaging service returns a binder here, through which messages reach it
        // within the app.
        return null;
    }
}

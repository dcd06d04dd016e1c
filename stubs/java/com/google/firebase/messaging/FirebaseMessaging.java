// Stand-in for Firebase Cloud Messaging's FirebaseMessaging, as the push token source: it issues one
// random token per process.
package com.google.firebase.messaging;

import java.util.UUID;

/**
 * Gives the device's push token.
 */
public class FirebaseMessaging {

    private static final FirebaseMessaging INSTANCE = new FirebaseMessaging();

    private String token;

    private FirebaseMessaging() {
    }

    /** @return the single instance */
    public static FirebaseMessaging getInstance() {
        return INSTANCE;
    }

    /**
     * Simplified to return at once (the library returns a Task).
     *
     * @return the push token, issued on first use and kept for the process
     */
    public synchronized String getToken() {
        if (token == null) {
            // A new random UUID in each process; the library's token persists across restarts
            // until it is rotated.
            token = UUID.randomUUID().toString();
        }
        return token;
    }
}

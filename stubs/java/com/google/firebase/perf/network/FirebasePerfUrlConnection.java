// Stand-in for Firebase Performance's FirebasePerfUrlConnection: no monitoring here, so the
// connection is used as it is.
package com.google.firebase.perf.network;

import java.io.IOException;

/**
 * Wraps URL connections for performance monitoring.
 */
public class FirebasePerfUrlConnection {

    private FirebasePerfUrlConnection() {
    }

    /**
     * @param connection a URLConnection
     * @return the same connection
     * @throws IOException declared as the library does
     */
    public static Object instrument(Object connection) throws IOException {
        // Returns the connection as given, unlike Firebase Performance, which wraps HTTP
        // connections to record network metrics.
        return connection;
    }
}

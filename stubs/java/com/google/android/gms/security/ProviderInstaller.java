// Stand-in for Play services' ProviderInstaller: on this platform the security provider is already in
// place, so the install succeeds at once.
package com.google.android.gms.security;

import android.content.Context;
import android.content.Intent;

/**
 * Makes sure the up-to-date security provider is installed.
 */
public class ProviderInstaller {

    private ProviderInstaller() {
    }

    /**
     * Reports to the listener, on the calling thread, that the provider is installed.
     *
     * @param context any context
     * @param listener told the outcome
     */
    public static void installIfNeededAsync(Context context, ProviderInstallListener listener) {
        // Calls back before returning and never reports a failure; the library installs in the
        // background and calls back later on the UI thread.
        listener.onProviderInstalled();
    }

    /**
     * Told the outcome of an install.
     */
    public interface ProviderInstallListener {

        /** The provider is installed. */
        void onProviderInstalled();

        /**
         * The install failed.
         *
         * @param errorCode a ConnectionResult code
         * @param recoveryIntent an intent the user may use to fix it, or null
         */
        void onProviderInstallFailed(int errorCode, Intent recoveryIntent);
    }
}

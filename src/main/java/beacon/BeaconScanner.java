/*
 * Reads and writes the beacon scanner's settings through PreferenceStore: the on switch, the UUID,
 * and scan durations and intervals kept apart for foreground and background. The getters fall back
 * to built-in defaults until a value is set. BeaconScanLauncher reads them again at the start of
 * each cycle, so new values apply from the next cycle.
 */
package beacon;

import android.content.Context;

import settings.PreferenceStore;

/**
 * The iBeacon scanner's settings, kept on the device.
 */
public class BeaconScanner {

    private static final String ENABLED = "beaconScannerEnabled";
    private static final String FOREGROUND_DURATION = "beaconForegroundScanDuration";
    private static final String FOREGROUND_INTERVAL = "beaconForegroundScanInterval";
    private static final String BACKGROUND_DURATION = "beaconBackgroundScanDuration";
    private static final String BACKGROUND_INTERVAL = "beaconBackgroundScanInterval";
    private static final String UUID = "beaconUuid";

    /** @return whether the scanner is on */
    public static boolean isEnabled(Context context) {
        return PreferenceStore.getBoolean(context, ENABLED, false);
    }

    /** Switches the scanner on or off. */
    public static void setEnabled(Context context, boolean enabled) {
        PreferenceStore.setBoolean(context, ENABLED, enabled);
    }

    /** Sets how long a scan lasts while the app is in the foreground, in milliseconds. */
    public static void setForegroundScanDuration(Context context, int millis) {
        // The int is stored as a long, matching the getLong reads in the getters below.
        PreferenceStore.setLong(context, FOREGROUND_DURATION, millis);
    }

    /** Sets the time between scans while the app is in the foreground, in milliseconds. */
    public static void setForegroundScanInterval(Context context, int millis) {
        PreferenceStore.setLong(context, FOREGROUND_INTERVAL, millis);
    }

    /** Sets how long a scan lasts while the app is in the background, in milliseconds. */
    public static void setBackgroundScanDuration(Context context, int millis) {
        PreferenceStore.setLong(context, BACKGROUND_DURATION, millis);
    }

    /** Sets the time between scans while the app is in the background, in milliseconds. */
    public static void setBackgroundScanInterval(Context context, int millis) {
        PreferenceStore.setLong(context, BACKGROUND_INTERVAL, millis);
    }

    /** Sets the UUID of the beacons scanned for. */
    public static void setUuid(Context context, String uuid) {
        PreferenceStore.setString(context, UUID, uuid);
    }

    /** @return how long a scan lasts, in milliseconds */
    static long getScanDuration(Context context, boolean foreground) {
        // Defaults are 5000 ms in the foreground and 30000 ms in the background.
        return PreferenceStore.getLong(context, foreground ? FOREGROUND_DURATION : BACKGROUND_DURATION, foreground ? 5000 : 30000);
    }

    /** @return the time between scans, in milliseconds */
    static long getScanInterval(Context context, boolean foreground) {
        // Defaults are 30000 ms in the foreground and 300000 ms in the background. With the
        // background defaults a full cycle is 30 s of scanning plus 5 minutes of pause, 5.5
        // minutes in all.
        return PreferenceStore.getLong(context, foreground ? FOREGROUND_INTERVAL : BACKGROUND_INTERVAL, foreground ? 30000 : 300000);
    }
}

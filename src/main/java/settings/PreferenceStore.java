/*
 * Thin static wrappers over one private SharedPreferences file named mce_sdk. SdkSettings and
 * StorageSettings both write to it, so all their keys share one namespace and must not collide.
 */
package settings;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The SDK's general values, kept on the device.
 */
public class PreferenceStore {

    private static SharedPreferences prefs(Context context) {
        // MODE_PRIVATE keeps the file readable by this app only; the file is looked up on each
        // call rather than cached.
        return context.getSharedPreferences("mce_sdk", Context.MODE_PRIVATE);
    }

    /**
     * @param context the context
     * @param key     the key
     * @param value   the value to keep
     */
    public static void setLong(Context context, String key, long value) {
        // commit writes synchronously and blocks until the value is on disk, so callers on the
        // main thread wait for the write; its success result is ignored.
        prefs(context).edit().putLong(key, value).commit();
    }

    /**
     * @param context  the context
     * @param key      the key
     * @param fallback the value when none is kept
     * @return the kept value
     */
    public static long getLong(Context context, String key, long fallback) {
        // The fallback is returned when the key is absent; a key stored with another type makes
        // getLong throw ClassCastException.
        return prefs(context).getLong(key, fallback);
    }

    /**
     * @param context the context
     * @param key     the key
     * @param value   the value to keep, null to forget it
     */
    public static void setString(Context context, String key, String value) {
        // Putting null removes the key, so a later getString returns null.
        prefs(context).edit().putString(key, value).commit();
    }

    /**
     * @param context the context
     * @param key     the key
     * @return the kept value, null when none is kept
     */
    public static String getString(Context context, String key) {
        return prefs(context).getString(key, null);
    }

    /**
     * @param context the context
     * @param key     the key
     * @param value   the value to keep
     */
    public static void setBoolean(Context context, String key, boolean value) {
        prefs(context).edit().putBoolean(key, value).commit();
    }

    /**
     * @param context  the context
     * @param key      the key
     * @param fallback the value when none is kept
     * @return the kept value
     */
    public static boolean getBoolean(Context context, String key, boolean fallback) {
        return prefs(context).getBoolean(key, fallback);
    }
}

/*
 * Holds the SdkConfig in force for this process in a static field and stores its JSON under the
 * config key, so another process can rebuild it with getStoredConfig. The other methods read and
 * write single values in the same mce_sdk file, each with its own key and default. A fresh process
 * sees null from getConfig until init or getStoredConfig has run.
 */
package settings;

import android.app.Application;
import android.content.Context;

import org.json.JSONException;

import mce.sdk.MceApplication;
import mce.sdk.RegistrationManager;
import mce.sdk.SdkConfig;
import util.Logger;

/**
 * The SDK's settings: the configuration in force, kept on the device in its JSON form, and the
 * values the SDK's parts share.
 */
public class SdkSettings {

    /**
     * Shared across the process and written both by init and by a successful getStoredConfig.
     */
    private static SdkConfig config;

    /**
     * Keeps the configuration, in memory and on the device.
     *
     * @param app    the application
     * @param config the configuration, may be null
     */
    public static void init(Application app, SdkConfig config) {
        // The in-memory value is replaced even by null, but a null config leaves the stored JSON
        // untouched, so getStoredConfig can still bring back the earlier one.
        SdkSettings.config = config;
        if (config != null) {
            try {
                // If toJson throws, the new config is in force in memory while the device still
                // holds the older JSON, so another process reading it gets the older config until
                // the next successful init.
                PreferenceStore.setString(app, "config", config.toJson().toString());
            } catch (JSONException e) {
                Logger.error("SdkSettings", "Failed to store the configuration", e);
            }
        }
    }

    /**
     * Gives the configuration stored by {@link #init}, e.g. in a new process, and puts it in force.
     *
     * @param app the application
     * @return the stored configuration, null when none is stored or it can't be read
     */
    public static SdkConfig getStoredConfig(Application app) {
        String json = PreferenceStore.getString(app, "config");
        if (json == null) {
            return null;
        }
        try {
            // The assignment puts the parsed config in force as a side effect of reading it; if
            // parsing fails, the field keeps whatever it held.
            return config = MceApplication.parseConfig(json);
        } catch (Exception e) {
            Logger.error("SdkSettings", "Failed to read the stored configuration", e);
            return null;
        }
    }

    /**
     * @return the configuration in force in this process, null before init or a stored one is read
     */
    public static SdkConfig getConfig() {
        return config;
    }

    /**
     * @param context the context
     * @return whether pushes are shown to the user; on by default
     */
    public static boolean isUiPushEnabled(Context context) {
        // Defaults to true, so a device that never called setUiPushEnabled shows pushes.
        return PreferenceStore.getBoolean(context, "uiPushEnabled", true);
    }

    /**
     * @param context the context
     * @param enabled whether pushes are shown to the user
     */
    public static void setUiPushEnabled(Context context, boolean enabled) {
        PreferenceStore.setBoolean(context, "uiPushEnabled", enabled);
    }

    /**
     * @param context  the context
     * @param interval the time between two event flushes, in milliseconds
     */
    public static void setMetricTimeInterval(Context context, long interval) {
        PreferenceStore.setLong(context, "metricTimeInterval", interval);
    }

    /**
     * @param context the context
     * @return the time between two event flushes, in milliseconds; the configuration's when none is stored
     */
    public static long getMetricTimeInterval(Context context) {
        // Java evaluates the fallback on every call, so RegistrationManager.getSdkConfig() is
        // called and must succeed even when a value is stored.
        return PreferenceStore.getLong(context, "metricTimeInterval", RegistrationManager.getSdkConfig().getMetricTimeIntervalMillis());
    }

    /**
     * @param context the context
     * @return when the services are checked next, in epoch milliseconds; 0 when no check is planned
     */
    public static long getNextServicesCheck(Context context) {
        // The value is absent until setNextServicesCheck runs, which is when the 0 default shows.
        return PreferenceStore.getLong(context, "nextServicesCheck", 0);
    }

    /**
     * @param context the context
     * @param when    when the services are checked next, in epoch milliseconds
     */
    public static void setNextServicesCheck(Context context, long when) {
        PreferenceStore.setLong(context, "nextServicesCheck", when);
    }

    /**
     * @param context the context
     * @param impl    the name of the database implementation, null for the platform's
     */
    public static void setDatabaseImpl(Context context, String impl) {
        // A null name removes the key instead of storing null.
        PreferenceStore.setString(context, "databaseImpl", impl);
    }
}

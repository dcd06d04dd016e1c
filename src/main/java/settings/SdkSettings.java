package settings;

import android.app.Application;
import android.content.Context;

import org.json.JSONException;

import mce.sdk.SdkConfig;
import util.Logger;

/**
 * The SDK's settings: the configuration in force, kept on the device in its JSON form, and the
 * values the SDK's parts share.
 */
public class SdkSettings {

    private static SdkConfig config;

    /**
     * Keeps the configuration, in memory and on the device.
     *
     * @param app    the application
     * @param config the configuration, may be null
     */
    public static void init(Application app, SdkConfig config) {
        SdkSettings.config = config;
        if (config != null) {
            try {
                PreferenceStore.setString(app, "config", config.toJson().toString());
            } catch (JSONException e) {
                Logger.error("SdkSettings", "Failed to store the configuration", e);
            }
        }
    }

    /**
     * @return the configuration in force in this process, null before init
     */
    public static SdkConfig getConfig() {
        return config;
    }

    /**
     * @param context the context
     * @return whether pushes are shown to the user; on by default
     */
    public static boolean isUiPushEnabled(Context context) {
        return PreferenceStore.getBoolean(context, "uiPushEnabled", true);
    }

    /**
     * @param context the context
     * @param enabled whether pushes are shown to the user
     */
    public static void setUiPushEnabled(Context context, boolean enabled) {
        PreferenceStore.setBoolean(context, "uiPushEnabled", enabled);
    }
}

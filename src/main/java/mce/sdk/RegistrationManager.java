package mce.sdk;

import android.content.Context;
import android.content.Intent;
import android.os.Build;

import co.ralbevio.mobile.push.sdk.registration.RegistrationPreferences;
import registration.Registration;
import settings.SdkSettings;

/**
 * Registers the device with the SDK's server and gives what the registration holds.
 */
public class RegistrationManager {

    private static final RegistrationManager instance = new RegistrationManager();

    private static final SdkConfig defaultConfig = new SdkConfig(null);

    /** @return the one registration manager */
    public static RegistrationManager getInstance() {
        return instance;
    }

    /**
     * @param context the context
     * @return the stored registration
     */
    public Registration getRegistration(Context context) {
        return RegistrationPreferences.getRegistration(context);
    }

    /**
     * @param context the context
     * @return the stored registration
     */
    public Registration getRegistrationDetails(Context context) {
        return getRegistration(context);
    }

    /**
     * @param context the context
     * @return the stored registration state, null when none is stored
     */
    public RegistrationState getRegistrationState(Context context) {
        return RegistrationPreferences.getRegistrationState(context);
    }

    /** @return the configuration in force, the defaults when none was given */
    public SdkConfig getConfig() {
        return getSdkConfig();
    }

    /** @return the configuration in force, the defaults when none was given */
    public static SdkConfig getSdkConfig() {
        SdkConfig config = SdkSettings.getConfig();
        return config != null ? config : defaultConfig;
    }

    /**
     * Prepares the screen before the app is brought up: collapses the notification shade where the
     * platform still lets an app do that (before Android 12).
     *
     * @param context the context
     */
    @SuppressWarnings("deprecation")
    public static void prepareLaunch(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
            context.sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
        }
    }
}

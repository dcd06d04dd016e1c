/*
 * Keeps the registration's state, its four fields and the SDK's flags in the SharedPreferences
 * file mce_registration. Every write uses commit, so the value is on disk when the call returns.
 * Reading a key that was never written gives null or false. updateGdprState connects two of the
 * flags: a user erasure stored by setUserErased becomes the stopped SDK the next time it runs.
 */
package co.ralbevio.mobile.push.sdk.registration;

import android.content.Context;
import android.content.SharedPreferences;

import mce.sdk.RegistrationState;
import registration.Registration;

/**
 * The registration's state and data, kept on the device.
 */
public class RegistrationPreferences {

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("mce_registration", Context.MODE_PRIVATE);
    }

    /**
     * @param context the context
     * @param state   the registration state, null to forget it
     */
    public static void setRegistrationState(Context context, RegistrationState state) {
        // Putting a null string removes the key, so the getter returns null afterwards. The enum
        // is stored by its constant name.
        prefs(context).edit().putString("state", state == null ? null : state.name()).commit();
    }

    /**
     * @param context the context
     * @return the stored registration state, null when none is stored
     */
    public static RegistrationState getRegistrationState(Context context) {
        String state = prefs(context).getString("state", null);
        // valueOf throws IllegalArgumentException when the stored name matches no
        // RegistrationState constant.
        return state == null ? null : RegistrationState.valueOf(state);
    }

    /**
     * Stores the registration.
     *
     * @param context      the context
     * @param registration the registration
     */
    public static void setRegistration(Context context, Registration registration) {
        // All four keys are written in one commit, so they change together. A null field removes
        // its key.
        prefs(context).edit().putString("userId", registration.getUserId()).putString("channelId", registration.getChannelId())
                .putString("deviceId", registration.getDeviceId()).putString("token", registration.getToken()).commit();
    }

    /**
     * @param context the context
     * @return the stored registration; its fields are null where nothing is stored
     */
    public static Registration getRegistration(Context context) {
        SharedPreferences prefs = prefs(context);
        return new Registration(prefs.getString("userId", null), prefs.getString("channelId", null),
                prefs.getString("deviceId", null), prefs.getString("token", null));
    }

    /**
     * @param context the context
     * @param stopped whether the SDK is stopped
     */
    public static void setSdkStopped(Context context, boolean stopped) {
        prefs(context).edit().putBoolean("stopped", stopped).commit();
    }

    /**
     * @param context the context
     * @return whether the SDK is stopped
     */
    public static boolean isSdkStopped(Context context) {
        return prefs(context).getBoolean("stopped", false);
    }

    /**
     * @param context  the context
     * @param updating whether a registration update is under way
     */
    public static void setUpdating(Context context, boolean updating) {
        prefs(context).edit().putBoolean("updating", updating).commit();
    }

    /**
     * @param context the context
     * @return whether a registration update is under way
     */
    public static boolean isUpdating(Context context) {
        return prefs(context).getBoolean("updating", false);
    }

    /**
     * Stores that the server erased the user (it answered 410).
     *
     * @param context the context
     * @param erased  whether the server erased the user
     */
    public static void setUserErased(Context context, boolean erased) {
        prefs(context).edit().putBoolean("erased", erased).commit();
    }

    /**
     * Turns a user erased by the server into the stopped SDK: the stopped flag and state STOPPED.
     *
     * @param context the context
     */
    public static void updateGdprState(Context context) {
        // Does nothing when no erasure is stored, so repeated calls change nothing.
        if (prefs(context).getBoolean("erased", false)) {
            // The stopped flag and the STOPPED state are written before the erasure flag is
            // cleared. An interruption in between leaves the erasure set, so the next call repeats
            // the switch. Each write is its own commit.
            setSdkStopped(context, true);
            setRegistrationState(context, RegistrationState.STOPPED);
            setUserErased(context, false);
        }
    }

    /**
     * @param context    the context
     * @param invalidate whether an existing user is replaced at registration
     */
    public static void setInvalidateExistingUser(Context context, boolean invalidate) {
        prefs(context).edit().putBoolean("invalidateExistingUser", invalidate).commit();
    }

    /**
     * @param context the context
     * @return whether an existing user is replaced at registration
     */
    public static boolean isInvalidateExistingUser(Context context) {
        return prefs(context).getBoolean("invalidateExistingUser", false);
    }

    /**
     * @param context      the context
     * @param reinitialize whether a stopped SDK starts again by itself
     */
    public static void setAutoReinitialize(Context context, boolean reinitialize) {
        prefs(context).edit().putBoolean("autoReinitialize", reinitialize).commit();
    }

    /**
     * @param context the context
     * @return whether a stopped SDK starts again by itself
     */
    public static boolean isAutoReinitialize(Context context) {
        return prefs(context).getBoolean("autoReinitialize", false);
    }
}

/*
 * Keeps the notification setup in PreferenceStore and on the platform. install records the default
 * channel id and, from API 26, creates that channel from the configuration's ChannelOptions. The
 * certified alert store is a JSON string of alert id to expiration time, read and pruned by
 * CertifiedMessageProcessor. Custom layouts are JSON strings kept under one key per layout name.
 */
package co.ralbevio.mobile.push.sdk.notification;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

import org.json.JSONException;
import org.json.JSONObject;

import app.notification.ChannelOptions;
import mce.sdk.RegistrationManager;
import mce.sdk.SdkConfig;
import settings.PreferenceStore;

/**
 * Installs the SDK's notification setup and keeps what notifications need on the device: the
 * default channel, the certified alerts already handled and the app's custom layouts.
 */
public class SdkInstaller {

    /** The id of the default notification channel. */
    public static final String DEFAULT_CHANNEL_ID = "mce_default";

    /**
     * Key prefix for custom layouts: a layout named promo is kept under customLayout.promo.
     */
    private static final String CUSTOM_LAYOUT = "customLayout.";

    /**
     * Stores the default channel id and, from API 26, creates the default notification channel
     * from the configuration's channel options.
     *
     * @param context the context
     * @param config  the configuration
     */
    public static void install(Context context, SdkConfig config) {
        // The id is stored on every API level, so getDefaultChannelId returns it even where no
        // channel is created.
        PreferenceStore.setString(context, "defaultChannelId", DEFAULT_CHANNEL_ID);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ChannelOptions options = config.getChannelOptions();
            // The channel is named after the app's label.
            NotificationChannel channel = new NotificationChannel(DEFAULT_CHANNEL_ID,
                    context.getApplicationInfo().loadLabel(context.getPackageManager()), options.getImportance(context));
            channel.enableLights(options.isLightsEnabled(context));
            int[] lights = options.getLightColors(context);
            if (lights != null && lights.length > 0) {
                // A channel takes a single light color, so only the first configured color is
                // used.
                channel.setLightColor(lights[0]);
            }
            channel.enableVibration(options.isVibrationEnabled(context));
            channel.setVibrationPattern(options.getVibrationPattern(context));
            channel.setLockscreenVisibility(options.getLockScreenVisibility(context));
            if (!options.isSoundEnabled(context)) {
                // A null sound silences the channel; otherwise the platform's default sound stays.
                channel.setSound(null, null);
            }
            // Creating a channel whose id already exists does not reset most of its settings, so
            // changed options may not reach devices that already have the channel.
            context.getSystemService(NotificationManager.class).createNotificationChannel(channel);
        }
    }

    /**
     * @param context the context
     * @return the default channel's id, null before {@link #install}
     */
    public static String getDefaultChannelId(Context context) {
        return PreferenceStore.getString(context, "defaultChannelId");
    }

    /**
     * @param context the context
     * @return whether notifications without a group are grouped by their attribution
     */
    public static boolean isAttributionGrouping(Context context) {
        // Read from the notifications client's preference on each call, not stored here.
        return RegistrationManager.getNotificationsClient().getNotificationsPreference().isGroupByAttribution(context);
    }

    /**
     * @param context the context
     * @return the certified alerts already handled, as a JSON object of id to expiration time
     */
    public static String getCertifiedAlerts(Context context) {
        String alerts = PreferenceStore.getString(context, "certifiedAlerts");
        // Returns an empty JSON object when nothing is stored, so readers can parse the result
        // without a null check.
        return alerts != null ? alerts : "{}";
    }

    /**
     * @param context the context
     * @param alerts  the certified alerts already handled, as a JSON object of id to expiration time
     */
    public static void storeCertifiedAlerts(Context context, String alerts) {
        PreferenceStore.setString(context, "certifiedAlerts", alerts);
    }

    /**
     * Stores a custom notification layout of the app.
     *
     * @param context the context
     * @param name    the name pushes give the layout by
     * @param layout  the layout in the form {@link NotificationsUtility.CustomLayoutConfig#fromJson} reads
     */
    public static void setCustomLayout(Context context, String name, JSONObject layout) {
        PreferenceStore.setString(context, CUSTOM_LAYOUT + name, layout.toString());
    }

    /**
     * @param context the context
     * @param name    the layout's name
     * @return the layout stored under that name, null when there is none
     * @throws JSONException when the stored layout lacks a slot
     */
    public static NotificationsUtility.CustomLayoutConfig getCustomLayout(Context context, String name) throws JSONException {
        String layout = PreferenceStore.getString(context, CUSTOM_LAYOUT + name);
        // Invalid stored JSON also throws JSONException, from the parse.
        return layout == null ? null : NotificationsUtility.CustomLayoutConfig.fromJson(new JSONObject(layout));
    }
}

package app.notification;

import android.content.Context;

/**
 * Defines the `ChannelOptions` interface.
 *
 */
public interface ChannelOptions {

    /**
     * Retrieves the notification importance defined by the channel
     * options.
     *
     * @param context the current context
     * @return The importance code
     */
    int getImportance(Context context);

    /**
     * If the lights are enabled for the notification channel.
     *
     * @param context The current context.
     * @return If lights are enabled
     */
    boolean isLightsEnabled(Context context);

    /**
     * The colors of the lights for notifications of the channel.
     *
     * @param context The current context.
     * @return the colors for the lights
     * */
    int[] getLightColors(Context context);

    /**
     * If the vibration is enabled.
     *
     * @param context The current context
     * @return if vibration is enabled
     */
    boolean isVibrationEnabled(Context context);

    /**
     * Retrieves the vibration pattern applied to notifications for the channel.
     *
     * @param context The current context
     * @return the vibration pattern for the channel
     */
    long[] getVibrationPattern(Context context);

    /**
     * Sets if the badges are enabled for the channel.
     *
     * @param context The current context.
     * @param enabled the enabled state of the badges.
     */
    void setBadgeEnabled(Context context, boolean enabled);

    /**
     * If sounds are enabled for this channel.
     *
     * @param context The current context.
     * @return if sounds are enabled otherwise false
     */
    boolean isSoundEnabled(Context context);

    /**
     * Retrieves the icon resource for the channel.
     *
     * @param context The current context.
     * @return The icon to be used for the channel.
     */
    Integer getIconResource(Context context);

    /**
     * Retrieves the color resource for the notification.
     *
     * @param context The current context.
     *
     * @return The color resource
     */
    Integer getColorResource(Context context);

    /**
     * Retrieves the lock screen visibility for the channel.
     *
     * @param context the current context
     * @return The lock screen visibility
     */
    int getLockScreenVisibility(Context context);
}

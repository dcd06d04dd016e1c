package app.notification;

import android.content.Context;

/**
 * The `ChannelPolicy` defines the properties of a notification channel.
 *
 */
public interface ChannelPolicy  {

    /**
     * Retrieves the notification channel options.
     *
     * @return The channel options.
     */
    ChannelOptions getOptions();

    /**
     * Checks if the `ChannelPolicy` is supported on the current device.
     *
     * @param context The current context.
     * @return true if supported, otherwise false
     */
    boolean isSupported(Context context);

    /**
     * Checks if the `ChannelPolicy` is enabled on the current device.
     *
     * @param context the current context.
     * @return true if the channel is enabled, otherwise false
     */
    boolean isEnabled(Context context);
}

package app.notification;

/**
 * The `PushMessage` is the interface that contains the attributes that define push messages.
 *
 */
public interface PushMessage {

    /**
     * Retrieves the type of the push message.
     *
     * @return the type of the notification message.
     */
    String getType();

    /**
     * Retrieves the badge count.
     *
     * @return the badge count
     */
    public Integer getBadgeCount();

    /**
     * Retrieves the sound resource of the message.
     *
     * @return the raw resource id of the sound, or null for the default sound
     */
    Integer getSound();

    /**
     * When `true`, this notification vibrates.
     *
     * @return true if the notification vibrates
     */
    boolean isVibrationEnabled();

    /**
     * When `true`, this notification is cancelled automatically.
     *
     * @return true if the notification is autoCancel
     */
    boolean isAutoCancel();

    /**
     * When `true`, this notification is sensitive and hidden on the lock screen.
     *
     * @return true if the notification is sensitive, otherwise false
     */
    boolean isSensitive();

    /**
     * When `true`, this notification is an ongoing notification.
     *
     * @return true if the notification is ongoing, otherwise false
     */
    boolean isOngoing();

    /**
     * The colors of the lights for the notification.
     *
     * @return The colors
     */
    int[] getLightColors();

    /**
     * The pattern to use to vibrate the device for the message.
     *
     * @return the notification's vibration pattern.
     */
    long[] getVibrationPattern();

    /**
     * The priority level to apply to the notification.
     *
     * @return the priority of the notification
     */
    int getPriority();

    /**
     * The text of the message.
     *
     * @return the text of the message
     */
    String getMessage();

    /**
     * The address of the notification's large icon.
     *
     * @return the icon's address
     */
    String getIcon();

    /**
     * The template of the message.
     *
     * @return the template
     */
    ContentSpec getTemplate();

    /**
     * The title of the message.
     *
     * @return the title
     */
    String getTitle();

    /**
     * The pipeline definition of the message.
     *
     * @return the pipeline
     */
    Pipeline getPipeline();

    /**
     * The action of the notification.
     *
     * @return the action
     */
    ActionProperties getActionSpec();
}

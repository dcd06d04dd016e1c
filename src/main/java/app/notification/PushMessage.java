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
     * When `true`, this notification is silent.
     *
     * @return true if the notification is silent
     */
    boolean isSilent();

    /**
     * When `true`, this notification is cancelled automatically.
     *
     * @return true if the notification is autoCancel
     */
    boolean isAutoCancel();

    /**
     * When `true`, this notification should be deleted when it is clicked.
     *
     * @return true if the notification should be deleted on click, otherwise false
     */
    boolean isDeleteOnClick();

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
     * The id of the message.
     *
     * @return the id of the message
     */
    String getMessageId();

    /**
     * The channel id for the notification.
     *
     * @return the channel id
     */
    String getChannelId();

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

package app.notification;

/**
 * Defines the content of the notification.
 */
public interface ContentSpec {

    /**
     * Retrieves the address of the content's image.
     *
     * @return the image's address
     */
    String getImage();

    /**
     * Retrieves the type of the content
     *
     * @return the content type
     */
    ContentType getType();

    /**
     * Retrieves actions that are assigned to the content.
     *
     * @return the actions for the notification
     */
    ActionProperties[] getActions();

    /**
     * Retrieves the message part of the content.
     *
     * @return the message
     */
    String getMessage();

    /**
     * Retrieves the value of the content.
     *
     * @return the contents
     */
    String getValue();
}

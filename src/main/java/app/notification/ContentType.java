package app.notification;

/**
 * Defines the content types of a notification.
 */
public enum ContentType {
    /**
     * Lowercase names matter wherever these are matched by name, since Enum.valueOf is
     * case-sensitive.
     */
    text,
    image,
    none,
    custom
}

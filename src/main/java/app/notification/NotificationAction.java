package app.notification;

import android.content.Context;
import android.os.Bundle;

import java.util.Map;

import org.json.JSONObject;

/**
 * The `NotificationAction` defines the interface that is implemented to handle action types.
 * Handlers are registered by type in the `CustomActionRegistry`.
 */
public interface NotificationAction {

    /**
     * Indicates if the notification action is available.
     *
     * @param context the current context
     * @return {@code true} if available, otherwise false
     */
    boolean isAvailable(Context context);

    /**
     * Checks if the message can be delivered.
     *
     * @param context the current context
     * @param message the message to check to be deliverable
     * @param notification notification data
     * @return {@code true} if it can be delivered, otherwise false
     */
    boolean isDeliverable(Context context, PushMessage message, Bundle notification);

    /**
     * Handles the specified action parameters.
     *
     * @param context       the current context
     * @param type          the type of the action
     * @param name          the name of the action
     * @param attribution   the attribution of the action
     * @param mailingId     the id of the mailing
     * @param payload       the data that contains the action parameters
     * @param fromNotification if the action was received from a notification
     */
    void handle(Context context, String type, String name, String attribution, String mailingId,
                Map<String, String> payload, boolean fromNotification);

    /**
     * Handles user data.
     *
     * @param context the current context
     * @param data the json object that was received
     */
    void handleData(Context context, JSONObject data);
}

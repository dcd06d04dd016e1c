package app.notification;

import android.content.Context;

import java.util.Map;

/**
 * Defines an action dispatcher for NotificationAction to delegate actions to another handler.
 */
public interface ActionDispatcher extends NotificationAction {

    /**
     * Dispatches a specific action.
     *
     * @param context       the current context
     * @param type          the type of the action
     * @param name          the name of the action
     * @param attribution   the attribution of the action
     * @param mailingId     the id of the mailing
     * @param value         the value of the record to be dispatched
     * @param payload       the data that contains the action parameters
     * @param fromNotification if the action was received from a notification
     */
    void dispatch(Context context, String type, String name, String attribution, String mailingId, String value, Map<String, String> payload, boolean fromNotification);

    /**
     * Retrieves the `ActionSink` that is associated with the `ActionDispatcher`.
     *
     * @return the sink for the action
     */
    ActionSink getSink();
}

package app.notification;

import android.content.Context;

import java.util.Map;

/**
 * A sink that delivers actions.
 */
public interface ActionSink {

    /**
     * Sends the specified action
     *
     * @param context the current context
     * @param type the type of the action
     * @param name the name of the action
     * @param attribution the attribution of the action
     * @param mailingId the id of the mailing
     * @param payload the data that contains the action parameters
     */
    void send(Context context, String type, String name, String attribution, String mailingId, Map<String, String> payload);
}

/*
 * Persistent record of an action that arrived while no handler was registered for its type.
 * DelayedNotificationAction inserts one, and CustomActionRegistry replays the undelivered rows
 * when a handler registers. The payload map is flattened to a JSON object string for storage and
 * parsed back on read. A null delivered date marks a row as pending.
 */
package app.notification;

import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

import db.DateType;
import util.DateUtils;
import util.Logger;

/**
 * Defines an action that was received before a handler for its type was registered. The data
 * is stored so it can be delivered once a handler for the action type is registered.
 */
@db.Database.Table(name = "recevied_push")
public class MissedAction {

    @db.Database.Column(name = "received_push_id", notNull = true, primaryKey = true, id = true)
    private String missedActionId;

    @db.Database.Column(name = "action_type", index = "ASC")
    private String actionType;

    @db.Database.Column(name = "action_name")
    private String actionName;

    @db.Database.Column(name = "attribution")
    private String attribution;

    @db.Database.Column(name = "mailing_id")
    private String mailingId;

    @db.Database.Column(name = "payload")
    private String payload;

    @db.Database.Column(name = "from_notification")
    private boolean fromNotification;

    @db.Database.Column(name = "received", typeTemplate = DateType.class)
    private Date received;

    /**
     * Indexed because pending rows are found by delivered = null together with action_type.
     */
    @db.Database.Column(name = "delivered", index = "ASC", typeTemplate = DateType.class)
    private Date delivered;

    public MissedAction() {
    }

    /**
     * Serializes each entry into a JSONObject, e.g. {a=1} becomes {"a":"1"}; entries with a null
     * value are dropped, since put with null removes the key. payload must be non-null, because
     * the constructor catches only JSONException.
     */
    static String toJson(Map<String, String> payload) throws JSONException {
        JSONObject json = new JSONObject();
        for (String key : payload.keySet()) {
            json.put(key, payload.get(key));
        }

        return json.toString();
    }

    /**
     * Reverses toJson; invalid JSON raises JSONException, which getPayloadMap turns into an empty
     * map.
     */
    static Map<String, String> parsePayload(String payload) throws JSONException {

        JSONObject json = new JSONObject(payload);
        Map<String, String> payloadMap = new HashMap<>();

        for (Iterator iterator = json.keys(); iterator.hasNext(); ) {
            Object key = iterator.next();
            // keys() yields a raw Iterator, so each key is checked to be a String before the cast.
            if (key instanceof String) {
                String keyStr = (String) key;
                payloadMap.put(keyStr, json.getString(keyStr));
            }
        }

        return payloadMap;
    }

    /**
     * Stamps a new UUID and the received time; delivered stays null, so the row counts as
     * undelivered.
     */
    public MissedAction(String actionType, String actionName, String attribution, String mailingId, Map<String, String> payload, boolean fromNotification) {
        this.missedActionId = UUID.randomUUID().toString();
        this.actionType = actionType;
        this.actionName = actionName;
        this.attribution = attribution;
        this.mailingId = mailingId;

        try {
            this.payload = toJson(payload);
        } catch (JSONException e) {
            Logger.e("MissedAction", "Unable to map payload to string.");
            // An empty JSON object keeps getPayloadMap parseable, yielding an empty map.
            this.payload = "{}";
        }
        this.fromNotification = fromNotification;
        this.received = new Date();
    }

    public String getActionName() {
        return actionName;
    }

    public String getActionType() {
        return actionType;
    }

    public String getAttribution() {
        return attribution;
    }

    public boolean isFromNotification() {
        return fromNotification;
    }

    public String getMailingId() {
        return mailingId;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        MissedAction action = (MissedAction) o;
        return missedActionId.equals(action.missedActionId);
    }

    /**
     * Retrieves the payload map
     * @return The payload map.
     */
    public Map<String, String> getPayloadMap() {
        try {
            // Parses on every call, so each caller gets a new HashMap and changes to it are not
            // written back.
            return parsePayload(payload);
        } catch (JSONException e) {
            Logger.e("MissedAction", "Unable to decode payload from string.");
            return new HashMap<>();
        }
    }

    /**
     * Marks the action as delivered.
     */
    public void markDelivered() {
        // Only sets the field; registerAction saves it through update before invoking the handler,
        // so a replayed row is not picked up again.
        this.delivered = new Date();
    }

    @Override
    public int hashCode() {
        return missedActionId.hashCode();
    }

    @Override
    public String toString() {
        return "MissedAction{" +
                "id='" + missedActionId + '\'' +
                ", actionType=" + actionType +
                ", actionName=" + actionName +
                ", attribution=" + attribution +
                ", mailingId=" + mailingId +
                ", payload=" + payload +
                ", fromNotification=" + (fromNotification ? "Yes" : "No") +
                ", received=" + DateUtils.format(received) +
                ", delivered=" + DateUtils.format(delivered) +
                '}';
    }
}

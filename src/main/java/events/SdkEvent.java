/*
 * Holds one event for the server and turns it into JSON. The public constructor sets the type to
 * sdk and leaves the attribution and mailing id null; subclasses such as NotificationEvent use the
 * protected constructor to set them. toJson flattens the attribute list into a name-to-value
 * object and adds the formatted timestamp.
 */
package events;

import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import attributes.DataEntry;
import util.DateUtils;

/**
 * An event reported to the server: its type, name, time and attributes, and the attribution and
 * mailing id of the push it comes from.
 */
public class SdkEvent {

    /** The type of the SDK's own events. */
    public static final String TYPE = "sdk";

    private final String type;
    private final String name;
    private final Date timestamp;
    private final List<DataEntry> attributes;
    private final String attribution;
    private final String mailingId;

    /**
     * Creates one of the SDK's own events.
     *
     * @param name       the event's name
     * @param timestamp  when it happened
     * @param attributes its attributes, null for none
     */
    public SdkEvent(String name, Date timestamp, List<DataEntry> attributes) {
        this(TYPE, name, timestamp, attributes, null, null);
    }

    /**
     * @param type        the event's type
     * @param name        the event's name
     * @param timestamp   when it happened
     * @param attributes  its attributes, null for none
     * @param attribution the attribution of the push it comes from, may be null
     * @param mailingId   the mailing id of the push it comes from, may be null
     */
    protected SdkEvent(String type, String name, Date timestamp, List<DataEntry> attributes, String attribution, String mailingId) {
        this.type = type;
        this.name = name;
        this.timestamp = timestamp;
        this.attributes = attributes;
        this.attribution = attribution;
        this.mailingId = mailingId;
    }

    /**
     * Gives the event in the form the server's events endpoint takes.
     *
     * @return {type, name, timestamp, attributes: {name: value}, attribution, mailingId}
     * @throws JSONException never for these values
     */
    public JSONObject toJson() throws JSONException {
        JSONObject values = new JSONObject();
        // Null attributes give an empty attributes object rather than a missing key.
        if (attributes != null) {
            for (DataEntry entry : attributes) {
                // A null value is written as JSON null so the name still appears; a repeated name
                // keeps only its last value.
                values.put(entry.getName(), entry.getValue() == null ? JSONObject.NULL : entry.getValue());
            }
        }
        return new JSONObject().put("type", type).put("name", name).put("timestamp", DateUtils.format(timestamp))
                .put("attributes", values).putOpt("attribution", attribution).putOpt("mailingId", mailingId);
    }
}

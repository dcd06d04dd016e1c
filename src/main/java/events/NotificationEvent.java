/*
 * Creates an event about a push notification with its own type, name, time and attributes, plus
 * the push's attribution and mailing id. All of these pass unchanged to SdkEvent's protected
 * constructor, so the event serializes through SdkEvent's toJson.
 */
package events;

import java.util.Date;
import java.util.List;

import attributes.DataEntry;

/**
 * An event about a push notification: it was received, shown or tapped.
 */
public class NotificationEvent extends SdkEvent {

    /**
     * @param type        the event's type
     * @param name        the event's name
     * @param timestamp   when it happened
     * @param attributes  its attributes, null for none
     * @param attribution the push's attribution, may be null
     * @param mailingId   the push's mailing id, may be null
     */
    public NotificationEvent(String type, String name, Date timestamp, List<DataEntry> attributes, String attribution, String mailingId) {
        super(type, name, timestamp, attributes, attribution, mailingId);
    }
}

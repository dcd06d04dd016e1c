// Stand-in for Firebase Cloud Messaging's RemoteMessage: a received push, built from its data.
package com.google.firebase.messaging;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * A push message. Messages built here are data messages: they carry no notification part.
 */
public final class RemoteMessage {

    private final String from;
    private final String messageId;
    private final String messageType;
    private final Map<String, String> data;
    private final Notification notification;

    private RemoteMessage(Builder builder) {
        Map<String, String> payload = new HashMap<>();
        for (Map.Entry<String, String> entry : builder.data.entrySet()) {
            if (!isReserved(entry.getKey())) {
                payload.put(entry.getKey(), entry.getValue());
            }
        }
        this.from = builder.data.get("from");
        // Taken only from setMessageId; the library also reads a google.message_id key from the
        // data, which this stub drops as reserved.
        this.messageId = builder.messageId;
        this.messageType = builder.data.get("message_type");
        this.data = Collections.unmodifiableMap(payload);
        // Always null, even when reserved gcm keys in the data mark a notification; the library
        // builds the notification part from such keys.
        this.notification = null;
    }

    private static boolean isReserved(String key) {
        return key.startsWith("google.") || key.startsWith("gcm.") || key.equals("from")
                || key.equals("message_type") || key.equals("collapse_key");
    }

    /** @return the message's payload, without the reserved keys; never null */
    public Map<String, String> getData() {
        return data;
    }

    /** @return the sender, from the reserved "from" key, or null */
    public String getFrom() {
        return from;
    }

    /** @return the message id, or null */
    public String getMessageId() {
        return messageId;
    }

    /** @return the message type, from the reserved "message_type" key, or null */
    public String getMessageType() {
        return messageType;
    }

    /** @return the notification part: null, as this is a data message */
    public Notification getNotification() {
        return notification;
    }

    /**
     * The notification part of a message.
     */
    public static class Notification {

        private final String body;

        Notification(String body) {
            this.body = body;
        }

        /** @return the body text, or null */
        public String getBody() {
            return body;
        }
    }

    /**
     * Builds a message.
     */
    public static class Builder {

        private final Map<String, String> data = new HashMap<>();
        private String messageId;

        /**
         * @param to the recipient (a data message's recipient is not kept here)
         */
        public Builder(String to) {
        }

        /**
         * Replaces the payload.
         *
         * @param data the key-value pairs
         * @return this builder
         */
        public Builder setData(Map<String, String> data) {
            this.data.clear();
            this.data.putAll(data);
            return this;
        }

        /**
         * @param messageId the message id
         * @return this builder
         */
        public Builder setMessageId(String messageId) {
            this.messageId = messageId;
            return this;
        }

        /** @return the message */
        public RemoteMessage build() {
            return new RemoteMessage(this);
        }
    }
}

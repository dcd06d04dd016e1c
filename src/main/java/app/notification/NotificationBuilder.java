package app.notification;

import android.app.Notification;
import android.content.Context;
import android.os.Bundle;

import java.util.UUID;

import org.json.JSONObject;

/**
 * Defines the behavior of a notification builder.
 */
public interface NotificationBuilder {

    /**
     * Builds the platform Notification for a message. The badge count, notification id and type id
     * come from the caller.
     */
    Notification buildNotification(Context context, Bundle notification, PushMessage message, int badgeCount, int notificationId, UUID typeId);

    /**
     * Called when a push notification is received.
     *
     * @param context the current context
     * @param payload the received payload
     */
    void onPushReceived(Context context, JSONObject payload);
}

package messaging;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import mce.sdk.EventType;

/**
 * Keeps the messaging service that delivers pushes, and hands what it delivers to the SDK.
 */
public class MessagingServiceManager {

    /**
     * The prefix of the actions that SDK events are broadcast with; the event type's name follows.
     */
    public static final String EVENT_ACTION_PREFIX = "co.ralbevio.mobile.push.sdk.";

    /**
     * Broadcasts an SDK event to the app's own package.
     *
     * @param context    the context
     * @param type       the event's type
     * @param extras     the event's data, may be null
     * @param permission the permission a receiver needs, null for none
     */
    public static void sendEvent(Context context, EventType type, Bundle extras, String permission) {
        Intent intent = new Intent(EVENT_ACTION_PREFIX + type.name());
        intent.setPackage(context.getPackageName());
        if (extras != null) {
            intent.putExtras(extras);
        }
        context.sendBroadcast(intent, permission);
    }
}

/*
 * Holds, in static fields shared by the whole process, which messaging service delivers pushes,
 * and routes what that service delivers. getHandler prefers a plugin's custom service over the
 * configured type. handleAlertIntent passes a push's extras to AlertProcessor, and sendEvent
 * broadcasts SDK events to the app's own package. init or registerService must run before
 * getHandler for any type other than the default to take effect; until then the fcm default
 * stands.
 */
package messaging;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import co.ralbevio.mobile.push.sdk.notification.AlertProcessor;
import mce.sdk.EventType;
import mce.sdk.MessagingService;
import mce.sdk.SdkConfig;
import service.PushServiceHandler;
import util.Logger;

/**
 * Keeps the messaging service that delivers pushes, and hands what it delivers to the SDK.
 */
public class MessagingServiceManager {

    /**
     * The prefix of the actions that SDK events are broadcast with; the event type's name follows.
     */
    public static final String EVENT_ACTION_PREFIX = "co.ralbevio.mobile.push.sdk.";

    /**
     * Starts as fcm so getHandler works in a process where init never ran; each call to init
     * overwrites it.
     */
    private static SdkConfig.MessagingServiceType serviceType = SdkConfig.MessagingServiceType.fcm;
    /**
     * Checked before serviceType in getHandler, so once set it wins over any configured type until
     * it is set back to null.
     */
    private static MessagingService customService;

    /**
     * Sets the messaging service type that delivers pushes.
     *
     * @param app  the application
     * @param type the configured messaging service type
     */
    public static void init(Application app, SdkConfig.MessagingServiceType type) {
        // The application parameter is not used; only the type is kept.
        serviceType = type;
    }

    /**
     * Registers the messaging service of a type as the one that delivers pushes, e.g. when its
     * push arrives in a process where the SDK did not set it.
     *
     * @param context the context
     * @param type    the messaging service type
     */
    public static void registerService(Context context, SdkConfig.MessagingServiceType type) {
        // Casting the application context lets this reuse init; the cast throws ClassCastException
        // if the application context is not an Application.
        init((Application) context.getApplicationContext(), type);
    }

    /**
     * Sets a plugin's own messaging service, used instead of the configured type.
     *
     * @param service the service, null to use the configured type
     */
    public static void setCustomService(MessagingService service) {
        customService = service;
    }

    /**
     * @param context the context
     * @return the custom service when one is set, else the handler of the configured type
     */
    public static MessagingService getHandler(Context context) {
        if (customService != null) {
            return customService;
        }
        // Every type, fcm or any other, gets a new PushServiceHandler; a fresh instance is made on
        // each call and nothing is cached.
        switch (serviceType) {
            case fcm:
            default:
                return new PushServiceHandler();
        }
    }

    /**
     * Shows a push delivered by the messaging service; a payload that can't be read is logged and
     * dropped.
     *
     * @param context the context
     * @param intent  the push: its extras hold the "alert" and "mce" JSON
     */
    public static void handleAlertIntent(Context context, Intent intent) {
        try {
            // Any exception the processor throws is caught here, so a bad payload never reaches
            // the caller.
            AlertProcessor.processProviderAlert(context, intent.getExtras());
        } catch (Exception e) {
            Logger.error("MessagingServiceManager", "Failed to read alert " + intent.getExtras(), e);
        }
    }

    /**
     * Broadcasts an SDK event to the app's own package.
     *
     * @param context    the context
     * @param type       the event's type
     * @param extras     the event's data, may be null
     * @param permission the permission a receiver needs, null for none
     */
    public static void sendEvent(Context context, EventType type, Bundle extras, String permission) {
        // The enum constant's name is appended as is to the prefix, which already ends with a dot,
        // so receivers must filter on that exact string.
        Intent intent = new Intent(EVENT_ACTION_PREFIX + type.name());
        // Limits delivery to receivers in this app's own package, so other apps do not get the
        // event.
        intent.setPackage(context.getPackageName());
        if (extras != null) {
            intent.putExtras(extras);
        }
        // With a null permission any receiver in the package gets the event; otherwise only
        // receivers holding the permission get it.
        context.sendBroadcast(intent, permission);
    }
}

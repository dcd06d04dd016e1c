package app.notification;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;

import java.util.List;
import java.util.Map;

import org.json.JSONObject;

import mce.sdk.EventType;
import mce.sdk.RegistrationManager;
import messaging.MessagingServiceManager;
import util.Logger;

/**
 * Notification action handler that is used when a message has been received for an action type
 * that has not yet been registered. It stores the message to be handled once an action handler
 * is registered and launches the application.
 */
public class DelayedNotificationAction implements NotificationAction {

    /**
     * Never reports itself available. It only stands in for a type that has a stored record but no
     * handler in memory.
     */
    @Override
    public boolean isAvailable(Context context) {
        return false;
    }

    /**
     * Always accepts the message, so pushes for an unregistered type are not dropped here.
     */
    @Override
    public boolean isDeliverable(Context context, PushMessage message, Bundle notification) {
        return true;
    }

    /**
     * Order matters. The unregistered type is announced, then the action is stored with no
     * delivered date, and only then is the app opened so a handler can be registered.
     */
    @Override
    public void handle(Context context, String type, String name, String attribution, String mailingId, Map<String, String> payload, boolean fromNotification) {
        Bundle extras = new Bundle();
        extras.putString("co.ralbevio.mobile.push.sdk.ACTION_TYPE", type);
        MessagingServiceManager.sendEvent(context, EventType.ACTION_NOT_YET_REGISTERED, extras, null);

        Logger.log("DelayedNotificationAction", "handleAction for type: " + type);
        ActionDatabase actionStore = new ActionDatabase(context);
        MissedActionDao missedActionAccess = actionStore.getMissedActionDao();
        // Saved undelivered. registerAction replays it once a handler for type is registered.
        missedActionAccess.insert(new MissedAction(type, name, attribution, mailingId, payload, fromNotification));

        launchApp(context);
    }

    /**
     * Launches the application.
     */
    void launchApp(Context context) {
        Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        if (canResolveIntent(context, launchIntent)) {
            launchIntent.addFlags(RegistrationManager.getInstance().getConfig().getIntentFlags(context));
            RegistrationManager.prepareLaunch(context);
            context.startActivity(launchIntent);
        } else {
            Logger.e("DelayedNotificationAction", "No activity found to handle the notification notification.");
        }
    }

    /**
     * Checks if we can resolve an intent or not.
     *
     * @param context the application context
     * @param intent  the target intent
     * @return whether we can resolve the passed-in intent or not.
     */
    private boolean canResolveIntent(Context context, Intent intent) {
        // True when at least one activity matches with MATCH_DEFAULT_ONLY. Without this check,
        // startActivity would throw ActivityNotFoundException.
        PackageManager packageManager = context.getPackageManager();
        List<ResolveInfo> activities = packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
        return activities.size() > 0;
    }

    @Override
    public void handleData(Context context, JSONObject data) {
        // no-op
    }
}

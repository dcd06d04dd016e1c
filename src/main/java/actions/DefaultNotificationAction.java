/*
 * Runs a notification action by starting an activity: "url" views the payload's value, "dial"
 * dials it, and every other type opens the app's launch activity. It reports itself always
 * available and deliverable, and ignores user data. Before starting the activity it adds the
 * configured intent flags and calls RegistrationManager.prepareLaunch.
 */
package actions;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import java.util.Map;

import org.json.JSONObject;

import app.notification.NotificationAction;
import app.notification.PushMessage;
import mce.sdk.RegistrationManager;
import util.Logger;

/**
 * The action of the built-in types, and of any type with no handler: "url" opens the payload's
 * "value", "dial" dials it, and "openApp" or any other type brings up the app.
 */
public class DefaultNotificationAction implements NotificationAction {

    /**
     * Always available.
     */
    @Override
    public boolean isAvailable(Context context) {
        return true;
    }

    /**
     * Always deliverable.
     */
    @Override
    public boolean isDeliverable(Context context, PushMessage message, Bundle notification) {
        return true;
    }

    /**
     * Starts the activity the action's type asks for.
     */
    @Override
    public void handle(Context context, String type, String name, String attribution, String mailingId,
                       Map<String, String> payload, boolean fromNotification) {
        // Picks the intent by type. For example, type "dial" with value "5550100" gives
        // ACTION_DIAL on "tel:5550100".
        Intent intent;
        if ("url".equals(type)) {
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse(payload.get("value")));
        } else if ("dial".equals(type)) {
            intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + payload.get("value")));
        } else {
            // The package manager returns null when the package has no launcher activity, and that
            // case is handled just below.
            intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        }
        if (intent == null) {
            Logger.e("DefaultNotificationAction", "No launch activity for " + context.getPackageName());
            return;
        }
        // The configured flags are added to whichever intent was chosen.
        intent.addFlags(RegistrationManager.getInstance().getConfig().getIntentFlags(context));
        // prepareLaunch runs before startActivity, so its work is done before the activity starts.
        RegistrationManager.prepareLaunch(context);
        context.startActivity(intent);
    }

    /**
     * The default action takes no user data; the data is ignored.
     */
    @Override
    public void handleData(Context context, JSONObject data) {
        // no-op
    }
}

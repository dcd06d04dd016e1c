package app.notification;

import android.content.Context;

/**
 * Notification action that can be launched.
 */
public interface LaunchableAction extends NotificationAction {
    /**
     * Launches the action.
     *
     * @param context current context
     */
    void launch(Context context);
}

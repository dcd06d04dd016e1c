// Stand-in for androidx.core's NotificationManagerCompat: hands on to the platform NotificationManager.
package androidx.core.app;

import android.app.NotificationManager;
import android.content.Context;

/**
 * Access to the platform's notification manager.
 */
public final class NotificationManagerCompat {

    private final NotificationManager manager;

    private NotificationManagerCompat(Context context) {
        manager = context.getSystemService(NotificationManager.class);
    }

    /**
     * @param context any context
     * @return a manager for that context
     */
    public static NotificationManagerCompat from(Context context) {
        return new NotificationManagerCompat(context);
    }

    /**
     * @return whether the user lets this app post notifications
     */
    public boolean areNotificationsEnabled() {
        // Calls the platform method, which exists only from API 24; the library also answers on
        // older platforms.
        return manager.areNotificationsEnabled();
    }
}

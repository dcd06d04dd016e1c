// Stand-in for androidx.core's ActivityCompat: hands on to the platform Activity.
package androidx.core.app;

import android.app.Activity;

/**
 * Activity helpers.
 */
public class ActivityCompat {

    /** Not to be instantiated. */
    protected ActivityCompat() {
    }

    /**
     * Asks the user for permissions; the answer comes to the activity's onRequestPermissionsResult.
     *
     * @param activity the asking activity
     * @param permissions the permissions
     * @param requestCode tags the answer
     */
    public static void requestPermissions(Activity activity, String[] permissions, int requestCode) {
        // Calls the platform method directly; the library also covers platforms older than API 23.
        activity.requestPermissions(permissions, requestCode);
    }
}

// Stand-in for androidx.core's ContextCompat: hands on to the platform Context.
package androidx.core.content;

import android.content.Context;

/**
 * Context helpers.
 */
public class ContextCompat {

    /** Not to be instantiated. */
    protected ContextCompat() {
    }

    /**
     * @param context the context to check
     * @param permission the permission
     * @return PackageManager.PERMISSION_GRANTED or PERMISSION_DENIED
     */
    public static int checkSelfPermission(Context context, String permission) {
        // Has no null check on permission; the library rejects a null permission with an
        // exception.
        return context.checkSelfPermission(permission);
    }
}

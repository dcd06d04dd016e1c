package app.location;

import android.content.Context;

/**
 * Starts the SDK's location support.
 */
public class LocationManager {

    private final Context context;

    private LocationManager(Context context) {
        this.context = context;
    }

    /**
     * @param context the context
     * @return a location manager for the application
     */
    public static LocationManager getInstance(Context context) {
        return new LocationManager(context.getApplicationContext());
    }

    /**
     * Starts the location verification in the background.
     */
    public void start() {
        LocationManager2.verifyLocations(context, true);
    }
}

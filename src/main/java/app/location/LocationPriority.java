/*
 * Picks the platform location provider for each configured priority and registers for location
 * updates using the SDK request config's provider, minimum interval and smallest displacement.
 * Each fix arrives on the main looper and is passed at once to a new background thread that runs
 * the location tasks with the application context.
 */
package app.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.os.Looper;

import mce.sdk.RegistrationManager;
import mce.sdk.SdkConfig;
import util.Logger;

/**
 * The priority of the location updates the SDK asks for.
 */
public enum LocationPriority {
    HIGH_ACCURACY,
    BALANCED_POWER_ACCURACY,
    LOW_POWER,
    NO_POWER;

    /**
     * Parses a priority name, ignoring case.
     *
     * @param name the name
     * @return the priority, {@link #BALANCED_POWER_ACCURACY} for an unknown or empty name
     */
    public static LocationPriority fromName(String name) {
        // Each constant's name is matched ignoring case, so "low_power" gives LOW_POWER; a null or
        // unmatched name falls through the loop to the balanced default.
        for (LocationPriority priority : values()) {
            if (priority.name().equalsIgnoreCase(name)) {
                return priority;
            }
        }
        return BALANCED_POWER_ACCURACY;
    }

    /** @return the platform's location provider that serves this priority */
    String getProvider() {
        // BALANCED_POWER_ACCURACY and LOW_POWER both reach the default branch, so they share the
        // network provider.
        switch (this) {
            case HIGH_ACCURACY: return android.location.LocationManager.GPS_PROVIDER;
            case NO_POWER: return android.location.LocationManager.PASSIVE_PROVIDER;
            default: return android.location.LocationManager.NETWORK_PROVIDER;
        }
    }

    /**
     * Asks the platform for location updates at the configured interval, displacement and priority;
     * each update runs the location tasks in the background.
     *
     * @param context the context
     */
    @SuppressWarnings("MissingPermission")
    public static void startLocationUpdates(Context context) {
        // The listener captures this context and outlives the call, so the application context is
        // kept rather than the caller's.
        final Context app = context.getApplicationContext();
        SdkConfig.LocationConfig.RequestConfig config = RegistrationManager.getSdkConfig().getLocationConfig().getRequestConfig();
        android.location.LocationManager platform = (android.location.LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        platform.requestLocationUpdates(config.getPriority().getProvider(), config.getInterval(), config.getSmallestDisplacement(), new LocationListener() {
            @Override
            public void onLocationChanged(final Location location) {
                // A fresh thread for each fix keeps the task work off the main looper; fixes that
                // arrive close together can therefore run their tasks at the same time.
                new Thread(() -> {
                    try {
                        LocationTasks.runTasks(app, location);
                    } catch (Exception e) {
                        // Failures are logged here, so they never reach the thread's
                        // uncaught-exception handler.
                        Logger.exception("@Location.@Priority", "Location tasks failed", e, "Loc");
                    }
                }).start();
            }
        }, Looper.getMainLooper());
    }
}

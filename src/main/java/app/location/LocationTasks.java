/*
 * Brings the synced locations up to date around the device. runTasks takes the given location or,
 * failing that, the freshest last known one. When the stored sync area is missing or no longer
 * contains that location, it syncs a new area centered on it. It always ends by registering the
 * locations near it.
 */
package app.location;

import android.content.Context;
import android.location.Location;

import util.Logger;

/**
 * What runs on a location update and on each location verification.
 */
public class LocationTasks {

    private static final String TAG = "@Location.@Tasks";

    /**
     * Syncs a new area around the location when there is no sync area or the location left it, then
     * registers the locations near it.
     *
     * @param context  the context
     * @param location the device's location, null for the last known one
     * @throws Exception when the sync fails
     */
    @SuppressWarnings("MissingPermission")
    public static void runTasks(Context context, Location location) throws Exception {
        // A null location is replaced by the newest fix that any provider remembers, compared by
        // fix time. If no provider has one, nothing is synced or registered.
        if (location == null) {
            android.location.LocationManager platform = (android.location.LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            for (String provider : platform.getAllProviders()) {
                Location known = platform.getLastKnownLocation(provider);
                if (known != null && (location == null || known.getTime() > location.getTime())) {
                    location = known;
                }
            }
            if (location == null) {
                Logger.debug(TAG, "No known location", "Loc");
                return;
            }
        }
        LocationSettings.SyncArea area = LocationSettings.getSyncArea(context);
        // distanceTo gives meters. For example, with a radius of 1000 and the device 1500 m from
        // the center, the area is replaced. A failing sync throws before the registration below
        // runs.
        if (area == null || area.getCenter().distanceTo(location) > area.getRadius()) {
            Logger.debug(TAG, "Syncing a new area around " + location, "Loc");
            LocationManager.syncLocations(context, new LocationSettings.SyncArea(location, LocationSettings.getSyncRadius(context)), location);
        }
        LocationManager.registerNearbyLocations(context, location);
    }
}

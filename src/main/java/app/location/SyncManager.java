/*
 * Mirrors the geofence ids kept in the location state as platform proximity alerts. One instance
 * per application context holds the ids it has registered, so refresh can first remove every alert
 * it added and then add one per geofence found in the location database. Each alert fires a
 * broadcast restricted to this package, whose intent carries the geofence id in its data URI.
 */
package app.location;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.util.HashSet;
import java.util.Set;

import util.Logger;

/**
 * Hands the tracked geofences to the platform's proximity alerts.
 */
public class SyncManager {

    /** Guards the location state. */
    public static final Object LOCK = new Object();

    /** The action of the proximity alerts' broadcasts. */
    public static final String ACTION_PROXIMITY = "co.ralbevio.mobile.push.sdk.PROXIMITY";

    private static final String TAG = "@Location.@SyncManager";
    private static SyncManager instance;

    private final Context context;
    /**
     * The ids that have a live proximity alert from this instance; refresh empties and rebuilds
     * this set.
     */
    private final Set<String> registered = new HashSet<>();

    private SyncManager(Context context) {
        this.context = context;
    }

    /**
     * @param context the context
     * @return the sync manager of the application
     */
    public static synchronized SyncManager getInstance(Context context) {
        Context app = context.getApplicationContext();
        // A different application context gets a fresh instance, which starts with no registered
        // ids.
        if (instance == null || instance.context != app) {
            instance = new SyncManager(app);
        }
        return instance;
    }

    /**
     * Replaces the proximity alerts with those of the tracked geofences.
     */
    @SuppressWarnings("MissingPermission")
    public synchronized void refresh() {
        android.location.LocationManager platform = (android.location.LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // Removal works because alertIntent builds an equal intent for the same id, so the
        // platform matches the earlier PendingIntent.
        for (String id : registered) {
            platform.removeProximityAlert(alertIntent(id));
        }
        registered.clear();
        Set<String> ids = LocationSettings.getLocationState(context).getGeofences();
        LocationDatabase.LocationCursor cursor = LocationDatabase.getInstance(context).findByIds(ids);
        // The do/while reads the row the cursor is on before moving, and stops when moveToNext
        // returns false. An empty result adds no alert.
        if (cursor.getCount() > 0) {
            do {
                CachedLocation geofence = cursor.getLocation();
                // An expiration of -1 keeps the alert until it is removed.
                platform.addProximityAlert(geofence.getLatitude(), geofence.getLongitude(), geofence.getRadius(), -1, alertIntent(geofence.getId()));
                registered.add(geofence.getId());
            } while (cursor.moveToNext());
        }
        Logger.verbose(TAG, "Proximity alerts set for " + registered, "Loc", "Geo");
    }

    private PendingIntent alertIntent(String id) {
        // The id sits in the URI so that the PendingIntents of different geofences differ even
        // though they share request code 0. FLAG_UPDATE_CURRENT reuses a matching one.
        Intent intent = new Intent(ACTION_PROXIMITY, Uri.fromParts("geofence", id, null)).setPackage(context.getPackageName());
        return PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
    }
}

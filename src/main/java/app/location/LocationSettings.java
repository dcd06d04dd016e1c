/*
 * Persists location settings and location search state in the preference store, using one key per
 * setting and JSON strings for the synced area and the last search. Int settings are written as
 * longs and cast back on read, and a getter falls back to a fixed default when its key was never
 * written. Each read builds fresh objects from the stored JSON, so changes to them persist only
 * after the matching save method runs. Malformed stored JSON always surfaces as an unchecked
 * IllegalStateException.
 */
package app.location;

import android.content.Context;
import android.location.Location;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.text.ParseException;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import beacon.BeaconRegion;
import custom.CustomLocation;
import mce.sdk.EndpointManager;
import settings.PreferenceStore;
import util.DateUtils;

/**
 * The location settings and the location state, kept on the device.
 */
public class LocationSettings {

    /** The server's location sync URL. */
    public static final Endpoint SYNC_URL = new Endpoint("/locations/sync");

    /** The dwell time of a location the server gives none. */
    public static final int DEFAULT_DWELL_TIME = 30;

    /**
     * These are the preference keys. Renaming one leaves values stored under the old name
     * unreachable, and its getter then returns the default.
     */
    private static final String ENABLED = "locationEnabled";
    private static final String SEARCH_RADIUS = "locationSearchRadius";
    private static final String MIN_LOCATIONS = "minLocationsForSearch";
    private static final String MAX_LOCATIONS = "maxLocationsForSearch";
    private static final String SYNC_RADIUS = "locationSyncRadius";
    private static final String SYNC_INTERVAL = "locationSyncInterval";
    private static final String RESPONSIVENESS = "locationResponsiveness";
    private static final String SYNC_AREA = "locationSyncArea";
    private static final String STATE = "locationState";

    /**
     * A server URL of the SDK.
     */
    public static class Endpoint {
        private final String path;

        Endpoint(String path) {
            this.path = path;
        }

        /**
         * @param context the context
         * @return the URL
         */
        public String get(Context context) {
            // The path goes to the endpoint manager on every call rather than being resolved once,
            // so the URL is built at use time; the context argument is not used.
            return EndpointManager.getInstance().getUrl(path);
        }
    }

    /** @return whether location support is on */
    public static boolean isLocationEnabled(Context context) {
        return PreferenceStore.getBoolean(context, ENABLED, false);
    }

    /** Turns location support on or off. */
    public static void setLocationEnabled(Context context, boolean enabled) {
        PreferenceStore.setBoolean(context, ENABLED, enabled);
    }

    /** Sets the radius a search starts with, in metres. */
    public static void setLocationSearchRadius(Context context, int radius) {
        // The value is stored as a long and the getter casts it back to int; the other int
        // settings below use the same pairing.
        PreferenceStore.setLong(context, SEARCH_RADIUS, radius);
    }

    /** @return the radius a search starts with, in metres */
    public static int getSearchRadius(Context context) {
        // When never set, this is 100000 metres, that is 100 km.
        return (int) PreferenceStore.getLong(context, SEARCH_RADIUS, 100000);
    }

    /** Sets the fewest locations a search looks for. */
    public static void setMinLocationsForSearch(Context context, int count) {
        PreferenceStore.setLong(context, MIN_LOCATIONS, count);
    }

    /** @return the fewest locations a search looks for */
    public static int getMinLocations(Context context) {
        // When never set, this is 1.
        return (int) PreferenceStore.getLong(context, MIN_LOCATIONS, 1);
    }

    /** Sets the most locations that are tracked. */
    public static void setMaxLocationsForSearch(Context context, int count) {
        PreferenceStore.setLong(context, MAX_LOCATIONS, count);
    }

    /** @return the most locations that are tracked */
    public static int getMaxLocations(Context context) {
        // When never set, this is 20.
        return (int) PreferenceStore.getLong(context, MAX_LOCATIONS, 20);
    }

    /** Sets the radius of a synced area, in metres. */
    public static void setSyncRadius(Context context, int radius) {
        PreferenceStore.setLong(context, SYNC_RADIUS, radius);
    }

    /** @return the radius of a synced area, in metres */
    public static int getSyncRadius(Context context) {
        // When never set, this is 100000 metres, the same as the search radius.
        return (int) PreferenceStore.getLong(context, SYNC_RADIUS, 100000);
    }

    /** Sets the least time between syncs, in milliseconds. */
    public static void setSyncInterval(Context context, long millis) {
        PreferenceStore.setLong(context, SYNC_INTERVAL, millis);
    }

    /** @return the least time between syncs, in milliseconds */
    public static long getSyncInterval(Context context) {
        // When never set, this is 300000 ms, that is five minutes.
        return PreferenceStore.getLong(context, SYNC_INTERVAL, 300000L);
    }

    /** Sets the location verification interval, in milliseconds. */
    public static void setLocationResponsiveness(Context context, long millis) {
        PreferenceStore.setLong(context, RESPONSIVENESS, millis);
    }

    /** @return the location verification interval, in milliseconds */
    public static long getLocationResponsiveness(Context context) {
        // When never set, this is 300000 ms, five minutes, like the sync interval.
        return PreferenceStore.getLong(context, RESPONSIVENESS, 300000L);
    }

    /** @return the dwell time of a location the server gives none */
    public static int getDwellTime(Context context) {
        // This is always the fixed value 30; the context is not consulted and nothing is read from
        // the store.
        return DEFAULT_DWELL_TIME;
    }

    /** @return the synced area, null before the first sync */
    public static SyncArea getSyncArea(Context context) {
        String json = PreferenceStore.getString(context, SYNC_AREA);
        // No stored string means no area has been saved yet, so callers must handle null.
        if (json == null) {
            return null;
        }
        try {
            JSONObject obj = new JSONObject(json);
            // Centre and radius come from required keys; a missing one throws JSONException, which
            // is wrapped below.
            SyncArea area = new SyncArea(toLocation(obj), obj.getInt("radius"));
            // The location field is not stored. Setting it to the centre here is what makes a
            // read-back area return non-null from getLocation, while a newly constructed area
            // returns null.
            area.location = area.center;
            // optString avoids a JSONException when lastSynced is absent; the resulting text is
            // left to DateUtils.parse.
            area.lastSynced = DateUtils.parse(obj.optString("lastSynced"));
            return area;
        } catch (JSONException | ParseException e) {
            // Both checked failures become unchecked, so callers never declare them but still get
            // an exception on corrupt stored data.
            throw new IllegalStateException(e);
        }
    }

    /** Stores the synced area. */
    public static void saveSyncArea(Context context, SyncArea area) {
        try {
            // Only the centre coordinates, the radius and the formatted lastSynced are written;
            // the location field and any other Location data are dropped.
            JSONObject obj = fromLocation(area.center).put("radius", area.radius).put("lastSynced", DateUtils.format(area.lastSynced));
            PreferenceStore.setString(context, SYNC_AREA, obj.toString());
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** @return the location state, empty before the first search */
    public static LocationState getLocationState(Context context) {
        // The state starts empty, so with nothing stored the result has a null location, radius 0
        // and three empty id sets.
        LocationState state = new LocationState();
        String json = PreferenceStore.getString(context, STATE);
        if (json != null) {
            try {
                JSONObject obj = new JSONObject(json);
                // Latitude is present only when the saved state had a location, because save
                // writes an empty object otherwise; its presence decides between a location and
                // null.
                state.location = obj.has("latitude") ? toLocation(obj) : null;
                state.radius = obj.getInt("radius");
                // Save always writes all three arrays, so each getJSONArray finds its key; ids are
                // added in stored order.
                read(obj.getJSONArray("geofences"), state.geofences);
                read(obj.getJSONArray("beacons"), state.beacons);
                read(obj.getJSONArray("custom"), state.custom);
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }
        return state;
    }

    /** Stores the location state. */
    public static void saveLocationState(Context context, LocationState state) {
        try {
            // A null location leaves out the coordinate keys, which the read side tests with
            // has("latitude").
            JSONObject obj = state.location == null ? new JSONObject() : fromLocation(state.location);
            // Each set becomes a JSON array of its ids in insertion order, because the sets are
            // LinkedHashSets.
            obj.put("radius", state.radius).put("geofences", new JSONArray(state.geofences))
                    .put("beacons", new JSONArray(state.beacons)).put("custom", new JSONArray(state.custom));
            PreferenceStore.setString(context, STATE, obj.toString());
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** @return the locations tracked now */
    public static TrackedLocations getTrackedLocations(Context context) {
        // Returns the whole stored state, typed as its supertype and read fresh from the store on
        // each call.
        return getLocationState(context);
    }

    private static Location toLocation(JSONObject obj) throws JSONException {
        // The provider string is only a label. Only latitude and longitude are restored, so a
        // round trip loses accuracy, time and other fix data.
        Location location = new Location("mce");
        location.setLatitude(obj.getDouble("latitude"));
        location.setLongitude(obj.getDouble("longitude"));
        return location;
    }

    private static JSONObject fromLocation(Location location) throws JSONException {
        return new JSONObject().put("latitude", location.getLatitude()).put("longitude", location.getLongitude());
    }

    /**
     * Adds into the given set instead of replacing it, so duplicate ids in the array collapse to
     * one entry.
     */
    private static void read(JSONArray array, Set<String> into) throws JSONException {
        for (int i = 0; i < array.length(); i++) {
            into.add(array.getString(i));
        }
    }

    /**
     * The area whose locations were synced from the server.
     */
    public static class SyncArea {
        private final Location center;
        private final int radius;
        /**
         * Only getSyncArea assigns this, setting it to the centre; the constructor leaves it null
         * and it is never saved.
         */
        private Location location;
        private Date lastSynced;

        /**
         * A new area, not synced yet.
         *
         * @param center the centre
         * @param radius the radius in metres
         */
        public SyncArea(Location center, int radius) {
            this.center = center;
            this.radius = radius;
        }

        /** @return the centre */
        public Location getCenter() {
            return center;
        }

        /** @return the location of a stored area, its centre; null for a new area */
        public Location getLocation() {
            return location;
        }

        /** @return the radius in metres */
        public int getRadius() {
            return radius;
        }

        /** @return the server's time of the last sync, null before one */
        public Date getLastSynced() {
            return lastSynced;
        }

        /** @param lastSynced the server's time of the last sync */
        public void setLastSynced(Date lastSynced) {
            this.lastSynced = lastSynced;
        }

        @Override
        public String toString() {
            // lastSynced is formatted with the same DateUtils call that saveSyncArea uses.
            return "SyncArea(" + center + ", " + radius + ", " + DateUtils.format(lastSynced) + ")";
        }
    }

    /**
     * The ids of the locations tracked now.
     */
    public static class TrackedLocations {
        /**
         * LinkedHashSet keeps insertion order and ignores repeated ids. The fields are
         * package-visible, so LocationSettings and LocationState fill them directly, and the
         * custom ids have no public getter.
         */
        final Set<String> geofences = new LinkedHashSet<>();
        final Set<String> beacons = new LinkedHashSet<>();
        final Set<String> custom = new LinkedHashSet<>();

        /** @return the ids of the tracked geofences */
        public Set<String> getGeofences() {
            return geofences;
        }

        /** @return the ids of the tracked iBeacon regions */
        public Set<String> getBeacons() {
            return beacons;
        }

        /**
         * Tracks locations too.
         *
         * @param context   the context
         * @param locations the locations
         */
        public void addLocations(Context context, List<LocationEntry> locations) {
            // Entries are checked in order: beacon regions first, then custom locations, and
            // anything else counts as a geofence. Custom ids get a "custom_" prefix, so id 42 is
            // kept as "custom_42". The context is unused.
            for (LocationEntry entry : locations) {
                if (entry instanceof BeaconRegion) {
                    beacons.add(entry.getId());
                } else if (entry instanceof CustomLocation) {
                    custom.add("custom_" + entry.getId());
                } else {
                    geofences.add(entry.getId());
                }
            }
        }
    }

    /**
     * Where the relevant locations were last searched, with what radius, and what was found.
     */
    public static class LocationState extends TrackedLocations {
        private Location location;
        private int radius;

        /** @return where the relevant locations were last searched, null before a search */
        public Location getLocation() {
            return location;
        }

        /** @return the radius of the last search in metres */
        public int getRadius() {
            return radius;
        }

        /**
         * Replaces the relevant locations.
         *
         * @param context   the context
         * @param location  where they were searched
         * @param radius    the search radius in metres
         * @param locations the relevant locations
         */
        public void updateRelevantLocations(Context context, Location location, int radius, List<LocationEntry> locations) {
            // All three sets are cleared before adding, so ids from the previous search are
            // dropped; the change stays in memory until saveLocationState stores it.
            this.location = location;
            this.radius = radius;
            geofences.clear();
            beacons.clear();
            custom.clear();
            addLocations(context, locations);
        }
    }
}

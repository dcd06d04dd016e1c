/*
 * Stores geofences and iBeacon regions in one SQLite table, one row per id, each row with the
 * bounding box it covers so area searches need only four comparisons. Access goes through a single
 * instance per application context. Every query returns a LocationCursor already moved to its
 * first row, and the cursor rebuilds a Geofence or BeaconRegion from the row's type column.
 * Callers own the cursors and close them.
 */
package app.location;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.CursorWrapper;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.Collections;
import java.util.Set;

import beacon.BeaconRegion;

/**
 * The geofences and iBeacon regions synced from the server, each with the box it covers.
 */
public class LocationDatabase extends SQLiteOpenHelper {

    private static final String TABLE = "locations";
    /**
     * The shared instance, replaced when the application context it was built with changes.
     */
    private static LocationDatabase instance;

    private final Context context;

    private LocationDatabase(Context context) {
        super(context, "mce_locations.db", null, 1);
        // Holds the application context passed by getInstance, which is also compared there.
        this.context = context;
    }

    /**
     * @param context the context
     * @return the database of the application
     */
    public static synchronized LocationDatabase getInstance(Context context) {
        Context app = context.getApplicationContext();
        // A new instance is made when none exists or the application context differs, such as
        // under a fresh test application.
        if (instance == null || instance.context != app) {
            instance = new LocationDatabase(app);
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // id is the primary key, which is what lets the CONFLICT_REPLACE inserts in store
        // overwrite an existing location. The uuid, major and minor columns are filled only for
        // iBeacon rows.
        db.execSQL("CREATE TABLE " + TABLE + " (id TEXT PRIMARY KEY, type TEXT, latitude REAL, longitude REAL,"
                + " radius INTEGER, dwell INTEGER, uuid TEXT, major INTEGER, minor INTEGER,"
                + " minLat REAL, maxLat REAL, minLng REAL, maxLng REAL)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * Gives the locations whose boxes overlap a box.
     *
     * @param box the box
     * @return the cursor, on its first row
     */
    public LocationCursor findInArea(GeoUtils.BoundingBox box) {
        // Two boxes overlap when each one's minimum is at or below the other's maximum on both
        // axes. For example, a query box with latitudes 10 to 20 matches a row spanning 15 to 25,
        // since 15 <= 20 and 25 >= 10. The arguments are bound as text, and SQLite's REAL column
        // affinity makes the comparisons numeric.
        return query("minLat <= ? AND maxLat >= ? AND minLng <= ? AND maxLng >= ?",
                String.valueOf(box.getMaxLatitude()), String.valueOf(box.getMinLatitude()),
                String.valueOf(box.getMaxLongitude()), String.valueOf(box.getMinLongitude()));
    }

    /**
     * @param id the location's id
     * @return the cursor, on the location's row if there is one
     */
    public LocationCursor findById(String id) {
        return findByIds(Collections.singleton(id));
    }

    /**
     * @param ids the locations' ids
     * @return the cursor, on its first row
     */
    public LocationCursor findByIds(Set<String> ids) {
        // One placeholder per id. For example, three ids give "id IN (?,?,?)", and the toArray
        // below supplies the values in the same count.
        StringBuilder marks = new StringBuilder();
        for (int i = 0; i < ids.size(); i++) {
            marks.append(i == 0 ? "?" : ",?");
        }
        return query("id IN (" + marks + ")", ids.toArray(new String[0]));
    }

    /**
     * Removes a location.
     *
     * @param id the location's id
     */
    public void delete(String id) {
        getWritableDatabase().delete(TABLE, "id = ?", new String[]{id});
    }

    /**
     * Stores a geofence, replacing one with its id.
     *
     * @param geofence the geofence
     * @param box      the box it covers
     */
    public void addGeofence(Geofence geofence, GeoUtils.BoundingBox box) {
        store(values(geofence, "geofence", box));
    }

    /**
     * Stores an iBeacon region, replacing one with its id.
     *
     * @param beacon the region
     * @param box    the box it covers
     */
    public void addBeacon(BeaconRegion beacon, GeoUtils.BoundingBox box) {
        // The row is built like a geofence row, with the beacon's uuid, major and minor added
        // before storing.
        ContentValues values = values(beacon, "ibeacon", box);
        values.put("uuid", beacon.getUuid());
        values.put("major", beacon.getMajor());
        values.put("minor", beacon.getMinor());
        store(values);
    }

    /**
     * Builds the columns shared by both types. The type string written here is what
     * LocationCursor.getLocation reads back to choose the class.
     */
    private static ContentValues values(CachedLocation location, String type, GeoUtils.BoundingBox box) {
        ContentValues values = new ContentValues();
        values.put("id", location.getId());
        values.put("type", type);
        values.put("latitude", location.getLatitude());
        values.put("longitude", location.getLongitude());
        values.put("radius", location.getRadius());
        values.put("dwell", location.getDwellTime());
        values.put("minLat", box.getMinLatitude());
        values.put("maxLat", box.getMaxLatitude());
        values.put("minLng", box.getMinLongitude());
        values.put("maxLng", box.getMaxLongitude());
        return values;
    }

    private void store(ContentValues values) {
        getWritableDatabase().insertWithOnConflict(TABLE, null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    private LocationCursor query(String selection, String... args) {
        // Column selection null returns every column, which getLocation relies on.
        LocationCursor cursor = new LocationCursor(getReadableDatabase().query(TABLE, null, selection, args, null, null, null));
        // Positions the cursor on the first row so callers can read it before calling moveToNext.
        // On an empty result the count is 0 and the cursor has no current row.
        cursor.moveToFirst();
        return cursor;
    }

    /**
     * A cursor over stored locations.
     */
    public static class LocationCursor extends CursorWrapper {

        LocationCursor(Cursor cursor) {
            super(cursor);
        }

        /** @return the location of the current row */
        public CachedLocation getLocation() {
            // getColumnIndexOrThrow throws IllegalArgumentException when a column is missing.
            String id = getString(getColumnIndexOrThrow("id"));
            float lat = getFloat(getColumnIndexOrThrow("latitude"));
            float lng = getFloat(getColumnIndexOrThrow("longitude"));
            int dwell = getInt(getColumnIndexOrThrow("dwell"));
            // Only rows typed "ibeacon" become BeaconRegion; every other row is read as a
            // Geofence, using the radius column.
            if ("ibeacon".equals(getString(getColumnIndexOrThrow("type")))) {
                return new BeaconRegion(id, getString(getColumnIndexOrThrow("uuid")), getInt(getColumnIndexOrThrow("major")),
                        getInt(getColumnIndexOrThrow("minor")), lat, lng, dwell);
            }
            return new Geofence(id, lat, lng, getInt(getColumnIndexOrThrow("radius")), dwell);
        }
    }
}

/*
 * Stores custom locations and their rules in a SQLite file with two tables: custom_locations keyed
 * by id, and custom_rules linked to it by locationId. getInstance hands out one object per
 * application context, and its Helper creates the tables on first open. save writes a location and
 * all its rules in one transaction. load rebuilds CustomLocation objects row by row, reading each
 * location's rules with a second query, and it reads columns by position, so it depends on the
 * column order in onCreate.
 */
package custom;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.LinkedList;
import java.util.List;

/**
 * The custom locations synced from the server, with their rules.
 */
public class CustomLocationDb {

    private static CustomLocationDb instance;

    private final Context context;
    private final Helper helper;

    private CustomLocationDb(Context context) {
        this.context = context;
        this.helper = new Helper(context);
    }

    /**
     * @param context the context
     * @return the database of the application
     */
    public static synchronized CustomLocationDb getInstance(Context context) {
        Context app = context.getApplicationContext();
        // A new object is made only when none exists or the application context differs, so
        // repeated calls share one Helper.
        if (instance == null || instance.context != app) {
            instance = new CustomLocationDb(app);
        }
        return instance;
    }

    /** @return the helper that reads and writes the custom locations */
    public Helper getHelper() {
        return helper;
    }

    /**
     * Reads and writes the custom locations.
     */
    public static class Helper extends SQLiteOpenHelper {

        Helper(Context context) {
            super(context, "mce_custom_locations.db", null, 1);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // Column order matters. load reads id, radius and dwell at positions 0 to 2, and rule
            // columns 0 to 4 as locationId, name, threshold, operation and delta. The center is
            // not stored.
            db.execSQL("CREATE TABLE custom_locations (id TEXT PRIMARY KEY, radius INTEGER, dwell INTEGER)");
            db.execSQL("CREATE TABLE custom_rules (locationId TEXT, name TEXT, threshold REAL, operation TEXT, delta REAL)");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }

        /**
         * Stores a custom location and its rules, replacing one with its id.
         *
         * @param location the custom location
         */
        public void save(CustomLocation location) {
            SQLiteDatabase db = getWritableDatabase();
            // The location row and its rules change together; if any step throws, endTransaction
            // runs without setTransactionSuccessful and rolls all of it back.
            db.beginTransaction();
            try {
                ContentValues values = new ContentValues();
                values.put("id", location.getId());
                values.put("radius", location.getRadius());
                values.put("dwell", location.getDwellTime());
                // CONFLICT_REPLACE overwrites the row that has the same id instead of failing.
                db.insertWithOnConflict("custom_locations", null, values, SQLiteDatabase.CONFLICT_REPLACE);
                // Old rules are removed first, so the stored rules become exactly the given list
                // rather than a union with the old ones; an empty list leaves the location with no
                // rules.
                db.delete("custom_rules", "locationId = ?", new String[]{location.getId()});
                for (CustomRule rule : location.getRules()) {
                    ContentValues ruleValues = new ContentValues();
                    ruleValues.put("locationId", location.getId());
                    ruleValues.put("name", rule.getName());
                    ruleValues.put("threshold", rule.getThreshold());
                    ruleValues.put("operation", rule.getOperation());
                    ruleValues.put("delta", rule.getDelta());
                    db.insert("custom_rules", null, ruleValues);
                }
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
        }

        /**
         * @param ids the ids (strings) of the custom locations
         * @return the stored custom locations with these ids
         */
        public List<CustomLocation> loadByIds(List<Object> ids) {
            StringBuilder marks = new StringBuilder();
            String[] args = new String[ids.size()];
            for (int i = 0; i < args.length; i++) {
                // For ids [a, b, c] this builds ?,?,? with args a, b, c, so the ids are bound as
                // parameters and never written into the SQL.
                marks.append(i == 0 ? "?" : ",?");
                // String.valueOf turns each id object into the text that the id column is compared
                // with.
                args[i] = String.valueOf(ids.get(i));
            }
            return load("id IN (" + marks + ")", args);
        }

        /** @return every stored custom location */
        public List<CustomLocation> loadAll() {
            return load(null, null);
        }

        private List<CustomLocation> load(String selection, String[] args) {
            List<CustomLocation> locations = new LinkedList<>();
            SQLiteDatabase db = getReadableDatabase();
            // A query with a null projection returns every column in table order, and the
            // positional getters below rely on that order.
            try (Cursor cursor = db.query("custom_locations", null, selection, args, null, null, null)) {
                while (cursor.moveToNext()) {
                    String id = cursor.getString(0);
                    List<CustomRule> rules = new LinkedList<>();
                    try (Cursor ruleCursor = db.query("custom_rules", null, "locationId = ?", new String[]{id}, null, null, null)) {
                        while (ruleCursor.moveToNext()) {
                            rules.add(new CustomRule(id, ruleCursor.getString(1), ruleCursor.getDouble(2),
                                    ruleCursor.getString(3), ruleCursor.getDouble(4)));
                        }
                    }
                    // Position 1 is radius and position 2 is dwell; the center is not stored, so
                    // it is null here.
                    locations.add(new CustomLocation(id, cursor.getInt(1), cursor.getInt(2), null, rules));
                }
            }
            return locations;
        }
    }
}

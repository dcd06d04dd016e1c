/*
 * Probes the SDK's database file, whose name is read from the Database annotation on
 * NotificationActionDatabase. It opens or creates the file and closes it at once, reporting a
 * failure as false.
 */
package co.ralbevio.mobile.push.sdk.db;

import android.content.Context;
import android.database.sqlite.SQLiteException;

import app.notification.NotificationActionDatabase;
import db.Database;
import util.Logger;

/**
 * Checks the SDK's database.
 */
public class DatabaseManager {

    /**
     * The SDK's database, where its notification actions are kept.
     */
    private static final String NAME = NotificationActionDatabase.class.getAnnotation(Database.class).name();

    /**
     * Tells whether the SDK's database can be opened, creating it when it does not exist yet.
     *
     * @param context the context
     * @return whether the database is available
     */
    public static boolean isAvailable(Context context) {
        try {
            // An absent file is created empty, and closing it at once leaves no handle open.
            context.openOrCreateDatabase(NAME, Context.MODE_PRIVATE, null).close();
            return true;
        } catch (SQLiteException e) {
            // Only SQLiteException is turned into false; other exceptions reach the caller.
            Logger.error("DatabaseManager", "Database not available", e);
            return false;
        }
    }
}

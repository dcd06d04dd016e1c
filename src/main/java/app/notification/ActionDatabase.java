package app.notification;

import android.content.Context;

import db.DataStore;

/**
 * This provides access to the stored custom actions and missed actions.
 */
public class ActionDatabase extends DataStore {

    /**
     * Creates the registry and initializes it.
     *
     * @param context the application context
     */
    ActionDatabase(Context context) {
        // Bound to NotificationActionDatabase, which declares the CustomAction and MissedAction
        // tables this class serves.
        super(context, NotificationActionDatabase.class);
    }

    public CustomActionDao getCustomActionDao() {
        return (CustomActionDao) getDao(CustomActionDao.class);
    }

    public MissedActionDao getMissedActionDao() {
        return (MissedActionDao) getDao(MissedActionDao.class);
    }
}

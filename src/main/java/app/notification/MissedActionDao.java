package app.notification;

import java.util.List;

import db.DataStore;
import db.Query;

/**
 * Provides access to actions that have not yet been handled.
 */
public class MissedActionDao extends DataStore.Dao<MissedAction> {

    /**
     * Selects rows of this type that still lack a delivered date, meaning those awaiting replay.
     */
    public List<MissedAction> findUndeliveredByActionType(String actionType) {

        Query query = new Query();
        query.where("action_type", "=", actionType);
        query.where("delivered", "=", null);

        return find(query, null);
    }
}

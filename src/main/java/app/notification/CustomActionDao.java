/*
 * Query helpers over custom_action rows keyed by action_type; each builds an equality Query on
 * that column and hands it to the inherited find or delete.
 */
package app.notification;

import java.util.List;

import db.DataStore;
import db.Query;

/**
 * Provides access to the stored custom actions.
 */
public class CustomActionDao extends DataStore.Dao<CustomAction> {

    public List<CustomAction> findByActionType(String actionType) {
        Query query = new Query();
        query.where("action_type", "=", actionType);

        return find(query, null);
    }

    public int deleteByActionType(String actionType) {
        Query query = new Query();
        query.where("action_type", "=", actionType);

        return delete(query);
    }
}

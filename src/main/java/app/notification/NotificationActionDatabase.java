package app.notification;

import db.Database;

/**
 * The `NotificationActionDatabase` defines the database that stores custom actions and
 * actions that could not be handled yet because no action handler was registered.
 */
@Database(name = "notification_action_registry.sqlite", tables = {CustomAction.class, MissedAction.class})
public class NotificationActionDatabase {
}

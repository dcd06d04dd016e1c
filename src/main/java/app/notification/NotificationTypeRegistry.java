package app.notification;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import util.Logger;

/**
 * This registry is used to retrieve and register notification types.
 *
 */
public class NotificationTypeRegistry {

    /**
     * A concurrent map, so types can be registered and looked up from different threads. Null
     * names are rejected.
     */
    private static final Map<String, NotificationBuilder> types = new ConcurrentHashMap<>();

    /**
     * Find a defined notification type with the specified name or `null` if there is no type
     * with that name.
     *
     * @param name the type of the name to find
     * @return the found type
     */
    public static NotificationBuilder findType(String name) {
        // A null name throws NullPointerException, because ConcurrentHashMap allows no null keys.
        return types.get(name);
    }

    /**
     * Registers the specified type with a name. Types that already exist for a
     * name will be overwritten. A `null` type removes the type registered for the name.
     *
     * @param name the name of the type to register
     * @param type the type to register
     */
    public static void registerType(String name, NotificationBuilder type) {
        Logger.log("MceNotificationTypeRegistry", "Registering notification type name " + name + " with type " + type);
        // A null type removes the entry instead of storing it, because ConcurrentHashMap rejects
        // null values.
        if (type == null) {
            types.remove(name);
        } else {
            types.put(name, type);
        }
    }
}

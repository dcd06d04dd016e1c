/*
 * Holds one parsed action and exposes it through ActionProperties. The type and name are fields,
 * and every other property lives in the map, whose keys serve as the tags and whose entries answer
 * getValue.
 */
package processing;

import java.util.Map;
import java.util.Set;

import app.notification.ActionProperties;

/**
 * An action parsed from a push: its type, its name and its other properties (the tags).
 */
public class ActionData implements ActionProperties {

    private final String type;
    private final String name;
    private final Map<String, String> properties;

    /**
     * @param type       the action's type
     * @param name       the action's name
     * @param properties the action's other properties by name
     */
    public ActionData(String type, String name, Map<String, String> properties) {
        this.type = type;
        this.name = name;
        // The map is stored as passed, not copied, so later changes by the caller show through
        // getTags and getValue.
        this.properties = properties;
    }

    /** @return the action's name */
    @Override
    public String getName() {
        return name;
    }

    /** @return the names of the action's properties */
    @Override
    public Set<String> getTags() {
        // Returns a live view of the map's keys rather than a snapshot.
        return properties.keySet();
    }

    /**
     * @param property a property's name
     * @return its value, null when the action has none
     */
    @Override
    public String getValue(String property) {
        return properties.get(property);
    }

    /** @return the action's type */
    @Override
    public String getType() {
        return type;
    }
}

package app.notification;

import java.util.Set;

/**
 * Describes one action of a push message or its content: a name, a type, tags, and values looked up
 * by property name.
 */
public interface ActionProperties {

    /**
     * Retrieves the name of the action.
     *
     * @return the name of the action
     */
    String getName();

    /**
     * Gets the tags that are associated with the action.
     *
     * @return the tags
     */
    Set<String> getTags();

    /**
     * Retrieves the value of the property with the specified name.
     *
     * @param property the name of the property to retrieve
     * @return the value of the action property
     */
    String getValue(String property);

    /**
     * Retrieves the type of the action.
     *
     * @return the action type associated with this action
     */
    String getType();
}

/*
 * Base of the attributes: it holds the fixed name, and each subclass supplies the value that goes
 * into the JSON sent to the server.
 */
package attributes;

/**
 * One named value sent to the server, as an event's or a user's attribute.
 */
public abstract class DataEntry {

    private final String name;

    /**
     * @param name the attribute's name
     */
    protected DataEntry(String name) {
        this.name = name;
    }

    /** @return the attribute's name */
    public String getName() {
        return name;
    }

    /** @return the attribute's value, as it goes into the JSON sent to the server */
    public abstract Object getValue();
}

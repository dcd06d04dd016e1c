/*
 * An attribute whose string value is kept exactly as given, null included. getValue narrows the
 * return type to String.
 */
package attributes;

/**
 * An attribute whose value is a string.
 */
public class StringDataEntry extends DataEntry {

    private final String value;

    /**
     * @param name  the attribute's name
     * @param value the attribute's value, may be null
     */
    public StringDataEntry(String name, String value) {
        super(name);
        this.value = value;
    }

    /** @return the attribute's value, may be null */
    @Override
    public String getValue() {
        return value;
    }
}

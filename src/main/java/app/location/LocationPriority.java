package app.location;

/**
 * The priority of the location updates the SDK asks for.
 */
public enum LocationPriority {
    HIGH_ACCURACY,
    BALANCED_POWER_ACCURACY,
    LOW_POWER,
    NO_POWER;

    /**
     * Parses a priority name, ignoring case.
     *
     * @param name the name
     * @return the priority, {@link #BALANCED_POWER_ACCURACY} for an unknown or empty name
     */
    public static LocationPriority fromName(String name) {
        for (LocationPriority priority : values()) {
            if (priority.name().equalsIgnoreCase(name)) {
                return priority;
            }
        }
        return BALANCED_POWER_ACCURACY;
    }
}

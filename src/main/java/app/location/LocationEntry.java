/*
 * The common base of every tracked location: an immutable id and dwell time, with coordinates
 * supplied by subclasses. Its string form is used in the log lines that list relevant locations.
 */
package app.location;

/**
 * A location the SDK tracks: a geofence, an iBeacon region or a custom location.
 */
public abstract class LocationEntry {

    private final String id;
    private final int dwellTime;

    /**
     * @param id        the location's id
     * @param dwellTime how long the device must stay in the location
     */
    protected LocationEntry(String id, int dwellTime) {
        this.id = id;
        this.dwellTime = dwellTime;
    }

    /** @return the location's id */
    public String getId() {
        return id;
    }

    /** @return how long the device must stay in the location */
    public int getDwellTime() {
        return dwellTime;
    }

    /** @return the location's latitude */
    public abstract float getLatitude();

    /** @return the location's longitude */
    public abstract float getLongitude();

    @Override
    public String toString() {
        // Gives, for example, "Geofence(g-7)" for a Geofence with id g-7.
        return getClass().getSimpleName() + "(" + id + ")";
    }
}

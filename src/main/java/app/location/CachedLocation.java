/*
 * An abstract location with fixed coordinates and a radius in metres, extending the id and dwell
 * time kept by LocationEntry.
 */
package app.location;

/**
 * A location kept in the {@link LocationDatabase}: a point with a radius.
 */
public abstract class CachedLocation extends LocationEntry {

    /**
     * The coordinates are stored as float, so doubles passed in by callers are narrowed before
     * they get here.
     */
    private final float latitude;
    private final float longitude;
    private final int radius;

    /**
     * @param id        the location's id
     * @param latitude  the latitude
     * @param longitude the longitude
     * @param radius    the radius in metres
     * @param dwellTime how long the device must stay in the location
     */
    protected CachedLocation(String id, float latitude, float longitude, int radius, int dwellTime) {
        super(id, dwellTime);
        this.latitude = latitude;
        this.longitude = longitude;
        this.radius = radius;
    }

    @Override
    public float getLatitude() {
        return latitude;
    }

    @Override
    public float getLongitude() {
        return longitude;
    }

    /** @return the radius in metres */
    public int getRadius() {
        return radius;
    }
}

/*
 * A circular geofence, a CachedLocation with no members of its own.
 */
package app.location;

/**
 * A circular area the device may enter.
 */
public class Geofence extends CachedLocation {

    /**
     * @param id        the geofence's id
     * @param latitude  the centre's latitude
     * @param longitude the centre's longitude
     * @param radius    the radius in metres
     * @param dwellTime how long the device must stay in the geofence
     */
    public Geofence(String id, float latitude, float longitude, int radius, int dwellTime) {
        super(id, latitude, longitude, radius, dwellTime);
    }
}

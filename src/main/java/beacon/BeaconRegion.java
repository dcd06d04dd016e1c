/*
 * Describes a beacon region as a cached location. The id, point and dwell time go to
 * CachedLocation, with a fixed 0 passed in the slot after the longitude. The UUID, major and minor
 * that pick out its beacons are kept here and only read back.
 */
package beacon;

import app.location.CachedLocation;

/**
 * An iBeacon region: the beacons of one UUID, major and minor, placed at a point.
 */
public class BeaconRegion extends CachedLocation {

    private final String uuid;
    private final int major;
    private final int minor;

    /**
     * @param id        the location's id
     * @param uuid      the beacons' UUID
     * @param major     the major number
     * @param minor     the minor number
     * @param latitude  the latitude
     * @param longitude the longitude
     * @param dwellTime how long the device must stay in the region
     */
    public BeaconRegion(String id, String uuid, int major, int minor, float latitude, float longitude, int dwellTime) {
        super(id, latitude, longitude, 0, dwellTime);
        this.uuid = uuid;
        this.major = major;
        this.minor = minor;
    }

    /** @return the beacons' UUID */
    public String getUuid() {
        return uuid;
    }

    /** @return the major number */
    public int getMajor() {
        return major;
    }

    /** @return the minor number */
    public int getMinor() {
        return minor;
    }
}

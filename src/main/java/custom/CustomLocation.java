/*
 * Holds a location entry that is matched by rules on the device's location, with a radius and an
 * optional center point. Without a center, getLatitude and getLongitude report 0. Every instance
 * read back from CustomLocationDb is in that state, because the stored row has no center.
 */
package custom;

import android.location.Location;

import java.util.List;

import app.location.LocationEntry;

/**
 * A location the server defines by rules on the device's location rather than by a point.
 */
public class CustomLocation extends LocationEntry {

    private final int radius;
    private final Location center;
    private final List<CustomRule> rules;

    /**
     * @param id        the location's id
     * @param radius    the radius in metres
     * @param dwellTime how long the device must stay in the location
     * @param center    the location's point, null when it has none
     * @param rules     the rules the device's location must meet
     */
    public CustomLocation(String id, int radius, int dwellTime, Location center, List<CustomRule> rules) {
        // The id and dwell time are handed to the LocationEntry constructor; this class adds only
        // the radius, center and rules.
        super(id, dwellTime);
        this.radius = radius;
        this.center = center;
        this.rules = rules;
    }

    /** @return the radius in metres */
    public int getRadius() {
        return radius;
    }

    /** @return the rules the device's location must meet */
    public List<CustomRule> getRules() {
        return rules;
    }

    /** @return the point's latitude, 0 when there is no point */
    @Override
    public float getLatitude() {
        // The double coordinate is narrowed to float because the overridden getters return float.
        return center == null ? 0 : (float) center.getLatitude();
    }

    /** @return the point's longitude, 0 when there is no point */
    @Override
    public float getLongitude() {
        return center == null ? 0 : (float) center.getLongitude();
    }
}

/*
 * Holds one stored condition on a device location and tests it. holdsFor first picks the location
 * value that name selects, then compares it with threshold according to operation. An unknown name
 * or operation makes the rule fail rather than throw. CustomLocationDb uses the getters when it
 * writes the rule.
 */
package custom;

import android.location.Location;

/**
 * A condition of a custom location on a value of the device's location: {@code name} names the value
 * (latitude, longitude, altitude, speed, bearing or accuracy), {@code operation} compares it with
 * {@code threshold} ("lt", "gt", or "eq" within {@code delta}).
 */
public class CustomRule {

    private final String locationId;
    private final String name;
    private final double threshold;
    private final String operation;
    private final double delta;

    /**
     * @param locationId the custom location's id
     * @param name       the value the rule reads
     * @param threshold  the value it is compared with
     * @param operation  the comparison
     * @param delta      the tolerance of "eq"
     */
    public CustomRule(String locationId, String name, double threshold, String operation, double delta) {
        this.locationId = locationId;
        this.name = name;
        this.threshold = threshold;
        this.operation = operation;
        this.delta = delta;
    }

    /** @return the value the rule reads */
    public String getName() {
        return name;
    }

    /** @return the value it is compared with */
    public double getThreshold() {
        return threshold;
    }

    /** @return the comparison */
    public String getOperation() {
        return operation;
    }

    /** @return the tolerance of "eq" */
    public double getDelta() {
        return delta;
    }

    /**
     * @param location the device's location
     * @return whether the location meets the rule
     */
    public boolean holdsFor(Location location) {
        double value;
        switch (name) {
            case "latitude": value = location.getLatitude(); break;
            case "longitude": value = location.getLongitude(); break;
            case "altitude": value = location.getAltitude(); break;
            // Speed, bearing and accuracy are floats on Location and widen to double here.
            case "speed": value = location.getSpeed(); break;
            case "bearing": value = location.getBearing(); break;
            case "accuracy": value = location.getAccuracy(); break;
            default: return false;
        }
        switch (operation) {
            // The comparisons are strict: with threshold 10, a speed of exactly 10 fails both lt
            // and gt.
            case "lt": return value < threshold;
            case "gt": return value > threshold;
            // The tolerance is inclusive. Latitude 48.86 against threshold 48.85 with delta 0.02
            // differs by 0.01, so the rule holds. A delta of 0 requires exact equality.
            case "eq": return Math.abs(value - threshold) <= delta;
            default: return false;
        }
    }
}

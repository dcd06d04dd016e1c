/*
 * Computes the latitude and longitude box that encloses a circle, for the area queries of the
 * location database. It uses a spherical Earth with a mean radius in metres.
 */
package app.location;

/**
 * Geographic helpers.
 */
public class GeoUtils {

    /**
     * Mean Earth radius in metres, so a radius in metres divided by it gives an angle in radians.
     */
    private static final double EARTH_RADIUS = 6371000;

    /**
     * A latitude/longitude box.
     */
    public static class BoundingBox {
        private final double minLatitude;
        private final double maxLatitude;
        private final double minLongitude;
        private final double maxLongitude;

        /**
         * Package-private, so boxes are made only by boundingBox within this package.
         */
        BoundingBox(double minLatitude, double maxLatitude, double minLongitude, double maxLongitude) {
            this.minLatitude = minLatitude;
            this.maxLatitude = maxLatitude;
            this.minLongitude = minLongitude;
            this.maxLongitude = maxLongitude;
        }

        /** @return the southern edge */
        public double getMinLatitude() {
            return minLatitude;
        }

        /** @return the northern edge */
        public double getMaxLatitude() {
            return maxLatitude;
        }

        /** @return the western edge */
        public double getMinLongitude() {
            return minLongitude;
        }

        /** @return the eastern edge */
        public double getMaxLongitude() {
            return maxLongitude;
        }
    }

    /**
     * Gives the box that holds a circle.
     *
     * @param latitude  the centre's latitude
     * @param longitude the centre's longitude
     * @param radius    the radius in metres
     * @return the box
     */
    public static BoundingBox boundingBox(float latitude, float longitude, int radius) {
        // The latitude half-span is the radius as an arc angle. For example, 1000 m gives 1000 /
        // 6371000 ≈ 1.57e-4 rad ≈ 0.0090°.
        double dLat = Math.toDegrees(radius / EARTH_RADIUS);
        // Longitude degrees shrink with the cosine of the latitude, so the half-span widens away
        // from the equator. At latitude 60, where cos is 0.5, 1000 m gives about 0.018°.
        double dLng = Math.toDegrees(radius / (EARTH_RADIUS * Math.cos(Math.toRadians(latitude))));
        return new BoundingBox(latitude - dLat, latitude + dLat, longitude - dLng, longitude + dLng);
    }
}

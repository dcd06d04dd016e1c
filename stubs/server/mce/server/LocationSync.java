/*
 * The stub server's /locations/sync: answers a sync with the stored locations within the radius of
 * the point that changed after lastSynced, the ids deleted since, and the time of its latest change.
 */
package mce.server;

import org.json.JSONArray;
import org.json.JSONObject;

import java.net.HttpURLConnection;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.LinkedHashMap;
import java.util.Map;

public class LocationSync implements StubServer.Route {

    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").withZone(ZoneOffset.UTC);

    private final Map<String, JSONObject> locations = new LinkedHashMap<>();
    private final Map<String, Long> changed = new LinkedHashMap<>();
    private final Map<String, Long> deleted = new LinkedHashMap<>();
    private long latest;

    /** Makes a sync path and attaches it to a server as {@code /locations/sync}. */
    public static LocationSync attach(StubServer server) {
        LocationSync sync = new LocationSync();
        server.route("/locations/sync", sync);
        return sync;
    }

    /** Adds or replaces a location: a JSON object as the sync answer lists it (locationId, type, ...). */
    public synchronized void add(JSONObject location) throws Exception {
        String id = location.getString("locationId");
        locations.put(id, location);
        changed.put(id, tick());
        deleted.remove(id);
    }

    /** Deletes a location. */
    public synchronized void delete(String id) {
        locations.remove(id);
        changed.remove(id);
        deleted.put(id, tick());
    }

    /** @return the time of the latest change, as the sync answers it */
    public synchronized String getLastSynced() {
        return TIME.format(Instant.ofEpochMilli(latest));
    }

    private long tick() {
        latest = Math.max(System.currentTimeMillis(), latest + 1);
        return latest;
    }

    @Override
    public synchronized StubServer.Answer handle(JSONObject body) throws Exception {
        String lastSynced = body.optString("lastSynced", "");
        long since = lastSynced.isEmpty() ? -1 : Instant.parse(lastSynced).toEpochMilli();
        double lat = body.getDouble("latitude");
        double lng = body.getDouble("longitude");
        double radius = body.getDouble("radius");
        JSONArray found = new JSONArray();
        for (Map.Entry<String, JSONObject> entry : locations.entrySet()) {
            JSONObject location = entry.getValue();
            boolean inside = !location.has("latitude")
                    || distance(lat, lng, location.getDouble("latitude"), location.getDouble("longitude")) <= radius;
            if (changed.get(entry.getKey()) > since && inside) {
                found.put(location);
            }
        }
        JSONArray gone = new JSONArray();
        for (Map.Entry<String, Long> entry : deleted.entrySet()) {
            if (entry.getValue() > since) {
                gone.put(entry.getKey());
            }
        }
        return new StubServer.Answer(HttpURLConnection.HTTP_OK, new JSONObject().put("lastSynced", getLastSynced())
                .put("locations", found).put("deletedLocationIds", gone));
    }

    /** @return the great-circle distance in metres */
    private static double distance(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLng = Math.toRadians(lng2 - lng1);
        double a = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLng / 2), 2);
        return 2 * 6371000 * Math.asin(Math.sqrt(a));
    }
}

/*
 * Robolectric tests that drive LocationManager against a StubServer. They check how location data
 * is synced into local storage, which stored locations are tracked around the device, and when a
 * sync is due. setUp starts the server, attaches a LocationSync that the tests fill with places,
 * sets the mceServer system property to the server URL and grants location permissions. Most tests
 * call register before syncing, since the first test shows a sync failing without it. Positions
 * are metres north of one fixed point turned into latitudes, so the distances in the expectations
 * can be read straight from the place names.
 */
package app.location;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.job.JobScheduler;
import android.content.Context;
import android.location.Location;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.HttpURLConnection;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import beacon.BeaconScanner;
import co.ralbevio.mobile.push.sdk.job.MceJobService;
import co.ralbevio.mobile.push.sdk.registration.RegistrationPreferences;
import custom.CustomLocationDb;
import mce.server.LocationSync;
import mce.server.StubServer;
import registration.Registration;
import util.DateUtils;
import util.HttpClient;

@RunWith(RobolectricTestRunner.class)
public class LocationManagerTest {
    /**
     * 1 / 111195 turns metres into degrees of latitude; for example, 100 m north is LAT plus about
     * 0.0009°. Longitude never changes, so every distance in these tests is a pure north offset.
     */
    private static final double LAT = 48.0, LNG = 2.0, DEGREES_PER_METRE = 1 / 111195.0;
    private StubServer server;
    private LocationSync sync;
    private Application ctx;

    @Before
    public void setUp() throws Exception {
        server = new StubServer().start();
        sync = LocationSync.attach(server);
        System.setProperty("mceServer", server.getUrl());
        ctx = RuntimeEnvironment.getApplication();
        shadowOf(ctx).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        // The 10000 m sync radius is why a place 20000 m north is left out of the first sync. The
        // 1000 m search radius is the starting point the tracking expectations are traced from.
        LocationSettings.setSyncRadius(ctx, 10000);
        LocationSettings.setLocationSearchRadius(ctx, 1000);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private void register() throws Exception {
        String body = new JSONObject().put("appKey", "k").put("deviceId", "d").put("token", "t").toString();
        // The userId and channelId in the server's registration reply are stored with
        // RegistrationPreferences, which is what turns the "Not Registered" failure into a working
        // sync.
        JSONObject reply = new JSONObject(HttpClient.post(server.getUrl() + "/registration", body).getBody());
        RegistrationPreferences.setRegistration(ctx, new Registration(reply.getString("userId"), reply.getString("channelId"), "d", "t"));
    }

    /** A location {@code north} metres north of the test point. */
    private static Location at(double north) {
        Location location = new Location(android.location.LocationManager.NETWORK_PROVIDER);
        location.setLatitude(LAT + north * DEGREES_PER_METRE);
        location.setLongitude(LNG);
        location.setTime(System.currentTimeMillis());
        return location;
    }

    private static JSONObject place(String id, String type, double north) throws Exception {
        // The same helper builds geofence and ibeacon entries, each with a 10 m radius and beacon
        // fields; the tests then look them up by the type they were given.
        return new JSONObject().put("locationId", id).put("type", type).put("latitude", LAT + north * DEGREES_PER_METRE).put("longitude", LNG)
                .put("radius", 10).put("uuid", "u").put("major", 1).put("minor", 2);
    }

    private static JSONObject custom(String id) throws Exception {
        // A custom location has no coordinates, only a rule on latitude with threshold 0. The
        // tests expect it in CustomLocationDb and among loaded locations, but never among tracked
        // geofences or beacons.
        JSONObject rule = new JSONObject().put("name", "latitude").put("operation", "gt").put("threshold", 0).put("delta", 0);
        return new JSONObject().put("locationId", id).put("type", "custom").put("radius", 100).put("rules", new JSONArray().put(rule));
    }

    private void syncAround(double north) throws Exception {
        LocationSettings.SyncArea area = LocationSettings.getSyncArea(ctx);
        // Once a sync has stored an area, that area and its lastSynced time are sent again. A new
        // 10000 m area around the given point is used only when nothing is stored.
        LocationManager.syncLocations(ctx, area != null ? area : new LocationSettings.SyncArea(at(north), 10000), at(north));
    }

    private static Set<String> ids(List<? extends LocationEntry> entries) {
        Set<String> ids = new HashSet<>();
        for (LocationEntry entry : entries) {
            ids.add(entry.getId());
        }
        return ids;
    }

    @Test
    public void syncLocationsStoresTheAreaAndItsChanges() throws Exception {
        sync.add(place("g1", "geofence", 100));
        sync.add(place("b1", "ibeacon", 200));
        sync.add(custom("c1"));
        sync.add(place("far", "geofence", 20000));
        // fail throws an AssertionError, which is not an Exception, so the catch below cannot
        // swallow the case where an unregistered sync returns normally.
        try {
            syncAround(0);
            fail("an unregistered device synced");
        } catch (Exception e) {
            assertEquals("Not Registered", e.getMessage());
        }
        register();
        syncAround(0);
        assertTrue(LocationManager.getLocation(ctx, "g1") instanceof Geofence);
        assertTrue(LocationManager.getLocation(ctx, "b1") instanceof beacon.BeaconRegion);
        // far lies 20000 m north, outside the 10000 m sync area, so it is not stored.
        assertNull(LocationManager.getLocation(ctx, "far"));
        assertEquals(1, CustomLocationDb.getInstance(ctx).getHelper().loadByIds(Arrays.asList("c1")).size());
        // The stored area's lastSynced must equal the time the server sent, compared as DateUtils
        // text.
        assertEquals(sync.getLastSynced(), DateUtils.format(LocationSettings.getSyncArea(ctx).getLastSynced()));

        // Tracking g1 first means the next sync's deletion has to reach the tracked state as well
        // as the location store.
        LocationManager.registerNearbyLocations(ctx, at(0));
        sync.delete("g1");
        sync.add(place("g2", "geofence", 50));
        syncAround(0);
        assertNull(LocationManager.getLocation(ctx, "g1"));
        LocationSettings.LocationState state = LocationSettings.getLocationState(ctx);
        // After g1 is deleted and g2 added, the tracked geofences must be exactly {g2}, so one
        // sync both drops the deleted entry and picks up the new one.
        assertEquals(new HashSet<>(Arrays.asList("g2")), state.getGeofences());
        assertEquals(sync.getLastSynced(), DateUtils.format(LocationSettings.getSyncArea(ctx).getLastSynced()));

        // Unchanged: the server's time is the area's, so the moved area is not stored.
        LocationSettings.SyncArea moved = new LocationSettings.SyncArea(at(5000), 300);
        moved.setLastSynced(LocationSettings.getSyncArea(ctx).getLastSynced());
        LocationManager.syncLocations(ctx, moved, at(5000));
        assertEquals(10000, LocationSettings.getSyncArea(ctx).getRadius());
    }

    @Test
    public void registerNearbyLocationsKeepsTheNearestAndSwitchesTheBeaconScanner() throws Exception {
        // 0 is expected when no sync area has been stored yet.
        assertEquals(0, LocationManager.registerNearbyLocations(ctx, at(0))); // no sync area yet
        register();
        sync.add(place("g500", "geofence", 500));
        sync.add(place("b1200", "ibeacon", 1200));
        sync.add(place("g1500", "geofence", 1500));
        sync.add(place("g4000", "geofence", 4000));
        sync.add(custom("c1"));
        syncAround(0);
        LocationSettings.setLocationSearchRadius(ctx, 1000);
        LocationSettings.setMinLocationsForSearch(ctx, 3);
        // With min and max both 3, the expected radius is 2000. Within 1000 m only g500 lies, and
        // 2000 m adds b1200 and g1500, which makes three. g4000 stays out, and c1, having no
        // coordinates, is not counted.
        LocationSettings.setMaxLocationsForSearch(ctx, 3);

        assertEquals(2000, LocationManager.registerNearbyLocations(ctx, at(0)));
        LocationSettings.LocationState state = LocationSettings.getLocationState(ctx);
        assertEquals(new HashSet<>(Arrays.asList("g500", "g1500")), state.getGeofences());
        // b1200 is tracked as a beacon, which is expected to turn the beacon scanner on.
        assertEquals(new HashSet<>(Arrays.asList("b1200")), state.getBeacons());
        assertTrue(BeaconScanner.isEnabled(ctx));

        LocationSettings.setMinLocationsForSearch(ctx, 1);
        LocationSettings.setMaxLocationsForSearch(ctx, 1);
        // With min and max both 1, g500 alone satisfies the search, so the radius stays 1000 and
        // only g500 is tracked. With no beacon tracked the scanner must be off.
        assertEquals(1000, LocationManager.registerNearbyLocations(ctx, at(0)));
        assertEquals(new HashSet<>(Arrays.asList("g500")), LocationSettings.getTrackedLocations(ctx).getGeofences());
        assertFalse(BeaconScanner.isEnabled(ctx));
    }

    @Test
    public void getLocationAndLoadLocationsFindCachedAndCustomLocations() throws Exception {
        register();
        sync.add(place("g1", "geofence", 100));
        sync.add(place("b1", "ibeacon", 200));
        sync.add(custom("c1"));
        syncAround(0);
        assertEquals(LAT + 100 * DEGREES_PER_METRE, LocationManager.getLocation(ctx, "g1").getLatitude(), 1e-5);
        assertNull(LocationManager.getLocation(ctx, "nothing"));
        // "custom_c1" finds the custom location, which comes back with id "c1". "nothing" must be
        // left out entirely, because a null entry would make ids throw.
        List<LocationEntry> loaded = LocationManager.loadLocations(ctx, new HashSet<>(Arrays.asList("g1", "b1", "custom_c1", "nothing")));
        assertEquals(new HashSet<>(Arrays.asList("g1", "b1", "c1")), ids(loaded));
    }

    @Test
    public void enableAndVerifyLocationsSyncWhenDue() throws Exception {
        LocationManager.enableLocation(ctx);
        assertTrue(LocationSettings.isLocationEnabled(ctx));
        JobScheduler scheduler = (JobScheduler) ctx.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        // enableLocation must have scheduled the location job with JobScheduler.
        assertNotNull(scheduler.getPendingJob(MceJobService.LOCATION_JOB_ID));

        register();
        sync.add(place("g1", "geofence", 100));
        shadowOf((android.location.LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE))
                .setLastKnownLocation(android.location.LocationManager.GPS_PROVIDER, at(0));
        // verifyLocations takes no position; it uses the last known GPS location set above, so the
        // new sync area is centred at LAT.
        LocationManager.verifyLocations(ctx, false);
        assertEquals(LAT, LocationSettings.getSyncArea(ctx).getCenter().getLatitude(), 1e-9);
        assertEquals(new HashSet<>(Arrays.asList("g1")), LocationSettings.getLocationState(ctx).getGeofences());

        sync.add(place("g2", "geofence", 50));
        // g2 is added straight after a sync, so this verify is expected to skip syncing and g2
        // stays unknown.
        LocationManager.verifyLocations(ctx, false);
        assertNull(LocationManager.getLocation(ctx, "g2"));
        // A negative sync interval makes a sync due at once, so the next verify fetches g2.
        LocationSettings.setSyncInterval(ctx, -1);
        LocationManager.verifyLocations(ctx, false);
        assertNotNull(LocationManager.getLocation(ctx, "g2"));
    }

    @Test
    public void verifyLocationsSyncsAnAreaTheServerGaveNoTime() throws Exception {
        LocationManager.enableLocation(ctx);
        register();
        // This route answers with an empty lastSynced, and the stored area must then hold a null
        // time.
        server.route("/locations/sync", body -> new StubServer.Answer(HttpURLConnection.HTTP_OK, new JSONObject().put("lastSynced", "").put("locations", new JSONArray())));
        shadowOf((android.location.LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE))
                .setLastKnownLocation(android.location.LocationManager.GPS_PROVIDER, at(0));
        LocationManager.verifyLocations(ctx, false);
        assertNull(LocationSettings.getSyncArea(ctx).getLastSynced());

        // A new LocationSync attached to the server supplies g1. Because the stored area has no
        // time, the next verify must sync again even though one just ran.
        LocationSync.attach(server).add(place("g1", "geofence", 100));
        LocationManager.verifyLocations(ctx, false);
        assertNotNull(LocationManager.getLocation(ctx, "g1"));
    }

    @Test
    public void aLocationUpdateOutsideTheAreaSyncsANewArea() throws Exception {
        register();
        sync.add(place("g1", "geofence", 100));
        sync.add(place("g2", "geofence", 30050));
        LocationPriority.startLocationUpdates(ctx);
        android.location.LocationManager platform = (android.location.LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(platform).simulateLocation(at(0));
        awaitState("g1");
        Location far = at(30000);
        // 600_000_000_000 ns is 600 s of elapsed realtime.
        far.setElapsedRealtimeNanos(600_000_000_000L); // after the update interval
        shadowOf(platform).simulateLocation(far);
        // The far update lies 30000 m north, well outside the 10000 m area around the first one. A
        // new area is synced around it, and g2, 50 m beyond, becomes the only tracked geofence.
        awaitState("g2");
        assertEquals(LAT + 30000 * DEGREES_PER_METRE, LocationSettings.getSyncArea(ctx).getCenter().getLatitude(), 1e-6);
    }

    private void awaitState(String geofence) throws InterruptedException {
        // Idling the main looper delivers the queued location callbacks. The loop then polls up to
        // 100 times at 50 ms, about five seconds, for the geofence to appear before asserting the
        // exact set.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        for (int i = 0; i < 100 && !LocationSettings.getLocationState(ctx).getGeofences().contains(geofence); i++) {
            Thread.sleep(50);
        }
        assertEquals(new HashSet<>(Arrays.asList(geofence)), LocationSettings.getLocationState(ctx).getGeofences());
    }

    private static void store(LocationDatabase db, String id, double lat, int radius) {
        // The coordinates are narrowed to float for Geofence, and the bounding box is built from
        // the geofence's own float values, so the stored box matches the stored centre.
        Geofence g = new Geofence(id, (float) lat, (float) LNG, radius, 0);
        db.addGeofence(g, GeoUtils.boundingBox(g.getLatitude(), g.getLongitude(), radius));
    }

    @Test
    public void radiusSearchNarrowsOrFallsBackToTheSyncRadius() {
        LocationDatabase db = LocationDatabase.getInstance(ctx);
        for (int north : new int[]{500, 1200, 1500}) {
            store(db, "g" + north, LAT + north * DEGREES_PER_METRE, 10);
        }
        // With no sync area saved, the search returns null.
        assertNull(LocationManager.searchWithinRadius(ctx, at(0)));
        LocationSettings.saveSyncArea(ctx, new LocationSettings.SyncArea(at(0), 10000));
        LocationSettings.setLocationSearchRadius(ctx, 3000);
        LocationSettings.setMaxLocationsForSearch(ctx, 1);
        LocationManager.SearchResult narrowed = LocationManager.searchWithinRadius(ctx, at(0));
        // All three geofences lie within 3000 m, more than the maximum of 1. The expected 750 is a
        // quarter of 3000 and holds only g500, since g1200 is farther.
        assertEquals(750, narrowed.getRadius());
        assertEquals(1, narrowed.getCursor().getCount());
        LocationSettings.setMinLocationsForSearch(ctx, 5);
        LocationSettings.setMaxLocationsForSearch(ctx, 10);
        LocationManager.SearchResult widened = LocationManager.searchWithinRadius(ctx, at(0));
        // Only three geofences are stored, fewer than the minimum of 5 at any radius. The search
        // therefore falls back to the 10000 m sync radius and returns all three.
        assertEquals(10000, widened.getRadius());
        assertEquals(3, widened.getCursor().getCount());
    }

    @Test
    public void boundingBoxHoldsTheCircleAndFindInAreaGivesOverlappingEntries() {
        // 111195 m is one degree of latitude, so the box spans 59 to 61. At latitude 60 a degree
        // of longitude is half as long (cos 60° = 0.5), so longitude spans 2 ± 2, from 0 to 4.
        GeoUtils.BoundingBox box = GeoUtils.boundingBox(60f, 2f, 111195);
        assertEquals(59, box.getMinLatitude(), 1e-3);
        assertEquals(61, box.getMaxLatitude(), 1e-3);
        assertEquals(0, box.getMinLongitude(), 1e-2);
        assertEquals(4, box.getMaxLongitude(), 1e-2);
        LocationDatabase db = LocationDatabase.getInstance(ctx);
        // overlapping's centre at 61.4 is outside the box, but its 55600 m radius, about 0.5°,
        // reaches down to about 60.9, inside the box's edge at 61, so it is found. outside has the
        // same centre with 10 m and is not found.
        store(db, "overlapping", 61.4, 55600);
        store(db, "outside", 61.4, 10);
        store(db, "inside", 60.5, 10);
        LocationDatabase.LocationCursor cursor = db.findInArea(box);
        Set<String> found = new HashSet<>();
        // The current row is read before the first moveToNext, so findInArea is expected to return
        // a cursor already on its first row.
        do {
            found.add(cursor.getLocation().getId());
        } while (cursor.moveToNext());
        assertEquals(new HashSet<>(Arrays.asList("overlapping", "inside")), found);
    }

    @Test
    public void syncKeepsOnlyTheMaxNearestRelevantLocations() throws Exception {
        register();
        sync.add(place("g100", "geofence", 100));
        syncAround(0);
        LocationManager.registerNearbyLocations(ctx, at(0));
        // With g100 tracked and the maximum set to 2, the next sync must keep the two nearest of
        // g100, g200, g300 and g400, which are g100 and g200.
        LocationSettings.setMaxLocationsForSearch(ctx, 2);
        sync.add(place("g300", "geofence", 300));
        sync.add(place("g200", "geofence", 200));
        sync.add(place("g400", "geofence", 400));
        syncAround(0);
        assertEquals(new HashSet<>(Arrays.asList("g100", "g200")), LocationSettings.getLocationState(ctx).getGeofences());
    }

    @Test
    public void deletionsRunBeforeInserts() throws Exception {
        register();
        server.route("/locations/sync", body -> new StubServer.Answer(HttpURLConnection.HTTP_OK, new JSONObject().put("lastSynced", "2024-01-01T00:00:00.000Z")
                .put("locations", new JSONArray().put(place("g1", "geofence", 100))).put("deletedLocationIds", new JSONArray().put("g1"))));
        syncAround(0);
        assertNotNull(LocationManager.getLocation(ctx, "g1"));
    }
}

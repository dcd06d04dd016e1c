/*
 * Keeps the device's relevant locations current from two directions. verifyLocations runs the
 * location tasks and, once the sync interval has passed, calls syncLocations. syncLocations posts
 * the stored sync area to the server, applies deleted and new entries to the location database or
 * the custom location store, then rebuilds the relevant list. registerNearbyLocations searches the
 * local cache around a position with a radius tuned by RadiusSearcher, adds nearby custom
 * locations, and keeps at most the configured maximum, nearest first. It saves the result in the
 * location state and switches the beacon scanner to match. Shared state lives in LocationSettings
 * and the databases; syncLock serializes syncs, and SyncManager.LOCK guards state updates, always
 * taken after syncLock.
 */
package app.location;

import android.content.Context;
import android.location.Location;

import util.DateUtils;
import util.HttpClient;
import util.Logger;
import mce.sdk.RegistrationManager;
import registration.Registration;
import beacon.BeaconRegion;
import beacon.BeaconScanLauncher;
import beacon.BeaconScanner;
import custom.CustomLocation;
import custom.CustomLocationDb;
import custom.CustomLocationFinder;
import custom.CustomRule;

import java.net.HttpURLConnection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Starts the SDK's location support.
 */
public class LocationManager
{
    private static final String TAG = "@Location.@Manager";

    /**
     * Only one syncLocations runs at a time, even when several verification threads are started.
     */
    private static final Object syncLock = new Object();

    /**
     * Always an application context, set by getInstance.
     */
    private final Context context;

    private LocationManager(Context context)
    {
        this.context = context;
    }

    /**
     * @param context the context
     * @return a location manager for the application
     */
    public static LocationManager getInstance(Context context)
    {
        // A new manager is built on each call; no instance is shared.
        return new LocationManager(context.getApplicationContext());
    }

    /**
     * Starts the location verification in the background.
     */
    public void start()
    {
        // Returns at once; the verification runs on a background thread only if location support
        // is enabled.
        verifyLocations(context, true);
    }

    private static String describeLocation(Location loc)
    {
        // Builds a one-line summary of the position, provider and accuracy for log messages.
        return "lat = " + loc.getLatitude() + " lng = " + loc.getLongitude() + " provider = " + loc.getProvider() + " accuracy = " + loc.getAccuracy();
    }

    /**
     * Enables the location setting if it is off and schedules the verification job, without
     * starting an immediate verification.
     */
    public static void enableLocation(Context context)
    {
        // Both branches reschedule and only a disabled setting is changed, so repeated calls are
        // allowed and restart scheduling.
        if (!LocationSettings.isLocationEnabled(context))
        {
            Logger.debug(TAG, "Enabling location support", "Loc", "Geo");
            LocationSettings.setLocationEnabled(context, true);

            // Start scanning.
            GeofenceScheduler.schedule(context, false);
        }
        else
        {
            Logger.debug(TAG, "Re-Enabling location support", "Loc", "Geo");
            // Start scanning.
            GeofenceScheduler.schedule(context, false);
        }
    }

    /**
     * Performs a search for  locations near a given location within a given radius.
     *
     * @param location to search
     * @param radius the search radius
     * @param db the locations database
     * @return returns a search result
     */
    public static SearchResult searchNearby(Location location, int radius, LocationDatabase db)
    {
        // A single bounding-box query with no radius refinement. Coordinates are narrowed to float
        // first.
        LocationDatabase.LocationCursor cursor = db.findInArea(GeoUtils.boundingBox((float) location.getLatitude(), (float) location.getLongitude(), radius));

        return new SearchResult(cursor, radius);
    }


    /**
     * Form a JSON object to send to the server for an update request.
     *
     * @param location where to search for locations around
     * @param radius search radius
     * @param lastSyncTime when the last time a call was made to the server for updates.
     */
    private static JSONObject buildSyncPayload(Context context, Location location, int radius, Date lastSyncTime) throws JSONException
    {
        // The payload holds the area's centre coordinates, its radius and the last sync time as
        // formatted by DateUtils.
        JSONObject obj = new JSONObject();
        obj.put("longitude", location.getLongitude());
        obj.put("latitude", location.getLatitude());
        obj.put("radius", radius);
        obj.put("lastSynced", DateUtils.format(lastSyncTime));

        return obj;
    }

    /**
     * Gets a location by its locationId string.
     *
     * @param context
     * @return the cached location, or null if it was not found
     */
    public static CachedLocation getLocation(Context context, String locationId)
    {
        // findById returns a cursor already on the matching row, if there is one.
        LocationDatabase db = LocationDatabase.getInstance(context);
        LocationDatabase.LocationCursor cursor = db.findById(locationId);
        try
        {
            // Only the row the cursor starts on is returned.
            if (cursor.getCount() > 0)
            {
                // The entry is built from the row before the finally block closes the cursor.
                return cursor.getLocation();
            }

            return null;
        }
        finally
        {
            cursor.close();
        }
    }

    /**
     * Looks up locations based on Ids.
     *
     * @param context the context
     * @param locationIds a list of location ID strings to look for in the local cache
     * @return a list of locations that were found.
     */
    public static List<LocationEntry> loadLocations(Context context, Set<String> locationIds)
    {
        // Cached entries come first, then custom ones. Ids that are not found are simply absent
        // from the result.
        List<LocationEntry> locations = new LinkedList<>();

        // parse the location ids into the different types of locations.
        Set<String> cachedLocationIds = new HashSet<>();
        // Typed as List<Object> to match what CustomLocationDb's loadByIds takes.
        List<Object> customLocationIds = new LinkedList<>();
        for (String loc : locationIds) {
            // Ids with the custom_ prefix go to the custom database with the prefix stripped, so
            // "custom_42" becomes "42"; 7 is the prefix length.
            if (loc.startsWith("custom_"))
            {
                customLocationIds.add(loc.substring(7));
            }
            else {
                cachedLocationIds.add(loc);
            }
        }

        // load the geofence and ibeacon ids from cache.
        if (!cachedLocationIds.isEmpty()) {
            LocationDatabase db = LocationDatabase.getInstance(context);
            LocationDatabase.LocationCursor cursor = db.findByIds(cachedLocationIds);

            // The cursor starts on its first row, so a do/while over moveToNext reads every row
            // exactly once.
            if (cursor.getCount() > 0) {
                do{
                    locations.add( cursor.getLocation());
                }while ( cursor.moveToNext());
            }
            // The cursor is closed only after all rows have been copied into entries.
            cursor.close();
        }

        // load all the custom locations
        if (!customLocationIds.isEmpty())
        {
              CustomLocationDb db = CustomLocationDb.getInstance(context);
                for (CustomLocation cl : db.getHelper().loadByIds(customLocationIds))
                {
                    locations.add(cl);
                }
        }

        return locations;
    }

    /**
     * Searches for locations given a location context.
     *
     * The search starts with the configured search radius. If this returns too few or too many
     * results, a binary search is run to find a radius that returns a number of locations
     * between the configured minimum and maximum.
     *
     *
     * @param context the context
     * @param location  Location to search
     * @return a SearchResult object, or null if the sync area is not available yet.
     */
    public static SearchResult searchWithinRadius(Context context, Location location)
    {
        // The configured search radius is the starting point; the minimum and maximum counts bound
        // what is accepted.
        int radius = LocationSettings.getSearchRadius(context);
        int minLocations = LocationSettings.getMinLocations(context);
        int maxLocations = LocationSettings.getMaxLocations(context);

        LocationDatabase db = LocationDatabase.getInstance(context);

        LocationDatabase.LocationCursor cursor;
        LocationSettings.SyncArea syncArea = LocationSettings.getSyncArea(context);

        // Without a sync area there is no max radius for the searcher, so null is returned and
        // callers must expect it.
        if (syncArea == null)
        {
            Logger.info(TAG, "location prefs are not yet available");
            return null;
        }

        // The sync area radius is the searcher's upper limit for growth.
        RadiusSearcher searcher = new RadiusSearcher(radius, syncArea.getRadius());

        // search nearby locations with iteratively refined search area sizes.
        Logger.verbose(TAG, "Starting search for  " + location.getLatitude() + ", " + location.getLongitude() + " with radius " + radius, "Loc", "Geo");
        // Example with radius 1000, a sync radius of 5000, and a target of 5 to 20 results. A
        // count of 2 grows the radius to 2000. A count of 30 then shrinks it to 1500, a count of
        // 25 shrinks it to 1250, and a count of 10 ends the loop.
        while (true)
        {
            // Each pass runs a fresh bounding-box query; the previous pass's cursor is closed at
            // the bottom of the loop.
            cursor = db.findInArea(GeoUtils.boundingBox((float) location.getLatitude(), (float) location.getLongitude(), radius));
            int count = cursor.getCount();
            Logger.verbose(TAG, "Search iter: " + location.getLatitude() + ", " + location.getLongitude() + " with radius " + radius + " and got "+ count+" results", "Loc", "Geo");
            // Counts equal to minLocations or maxLocations are accepted. Only counts outside that
            // inclusive range refine the radius.
            if (count < minLocations)
            {
                radius = searcher.grow();
            }
            else if (count > maxLocations)
            {
                radius = searcher.shrink();
            } else
                {
                    break;
                }

            // the radius can't be refined any further, so fall back to the sync area radius.
            if (radius == -1)
                {
                    int syncRadius = LocationSettings.getSyncArea(context).getRadius();
                    Logger.verbose(TAG, "Search radius got to -1. Returning search results with radius " + syncRadius,"Loc", "Geo");
                    // When -1 is returned, the cursor holds the rows of the last radius tried,
                    // while the result reports the sync area radius.
                    return new SearchResult(cursor, syncRadius);
                }
            // the next iteration queries with the refined radius.
            cursor.close();
        }
        Logger.verbose(TAG, "Searched " + location.getLatitude() + ", " + location.getLongitude() + " with radius " + radius + " and got "+ cursor.getCount()+" results", "Loc", "Geo");

        // On this path the reported radius is the one whose query filled the cursor, and the
        // caller closes the cursor.
        return new SearchResult(cursor, radius);
    }

    private static LocationEntry parseLocation(Context context, JSONObject loc) throws JSONException {
        // locationId and type are required, and getString throws JSONException when either is
        // missing.
        String locationId = loc.getString("locationId");
        String type = loc.getString("type");

        // Location may not have a dwell time.

        int dwellTime = loc.optInt("dwellTime", LocationSettings.getDwellTime(context));
        // A missing dwellTime and an explicit 0 both fall back to the configured default.
        if (dwellTime==0)
        {
            // For example, no dwellTime gives the default, 0 gives the default, and 30 stays 30.
            dwellTime = LocationSettings.getDwellTime(context);
        }

        if ("geofence".equals(type))
        {
            // Coordinates are narrowed to float, matching what CachedLocation stores.
            float lng = (float) loc.getDouble("longitude");
            float lat = (float) loc.getDouble("latitude");
            int radius = loc.getInt("radius");

            return new Geofence(locationId, lat, lng, radius, dwellTime);
        }
        else if ("ibeacon".equals(type))
        {
            float lng = (float) loc.getDouble("longitude");
            float lat = (float) loc.getDouble("latitude");
            String regionId = loc.getString("uuid");

            // major and minor are required integers for beacons.
            int major = loc.getInt("major");
            int minor = loc.getInt("minor");

            // Beacon entries carry no radius in the payload.
            return new BeaconRegion(locationId, regionId, major, minor, lat, lng, dwellTime);
        }
        else if ("custom".equals(type))
        {
            // Custom entries need a radius and a rules array but no coordinates. A rule lacking
            // any of name, operation, threshold or delta throws.
            int radius = loc.getInt("radius");
            JSONArray rulesArray = loc.getJSONArray("rules");

            List<CustomRule> rules = new LinkedList<>();

            for (int i = 0; i < rulesArray.length(); i++)
            {
                JSONObject jsonRule = rulesArray.getJSONObject(i);
                String ruleName = jsonRule.getString("name");
                String operation = jsonRule.getString("operation");
                double threshold = jsonRule.getDouble("threshold");
                double delta = jsonRule.getDouble("delta");

                rules.add(new CustomRule(locationId, ruleName, threshold, operation, delta));
            }
           // Rules keep the location's id so each rule can be traced back to its location.
           return new CustomLocation(locationId, radius, dwellTime, null, rules);
        }

        // An unknown type yields null, and the sync loop skips it.
        return null;
    }

    /**
     * Counts entries by class for the warning. For example, 25 entries with 10 geofences and 5
     * custom ones report 10 other, which covers beacons and any other type.
     */
    private static void logOversizedList(List<LocationEntry> list, int maxLocations) {
        int geofenceCount = 0;
        int customCount = 0;

        for(LocationEntry e : list) {
            if(e instanceof Geofence) ++geofenceCount;
            else if(e instanceof CustomLocation) ++customCount;
        }

        String msg = String.format(Locale.getDefault(), "trimListIfNeeded: list contains %d locations from search (%d geofences, %d custom, %d other), exceeding the max of %d allowed. Trimming to just the %d nearest locations.",
                list.size(),
                geofenceCount,
                customCount,
                list.size() - geofenceCount - customCount,
                maxLocations,
                maxLocations);

        Logger.warn(TAG, msg, "Loc", "Geo");
    }

    /**
     * Searches locally for relevant locations near a location without fetching new locations from the
     * server.
     *
     * @param context the context.
     * @param location the new location
     * @return the search radius used, or 0 if the location is null or no sync area is saved yet.
     */
    public static int registerNearbyLocations(Context context, Location location)
    {
        // Holding SyncManager.LOCK keeps this state update from interleaving with the one in
        // syncLocations.
        synchronized (SyncManager.LOCK)
        {

            // The null check runs inside the lock, so a null location returns 0 without touching
            // state.
            if (location == null)
            {
                Logger.error(TAG, "registerNearbyLocations received a null location","Loc", "Geo");
                return 0;
            }

            Logger.verbose(TAG, "registerNearbyLocations: was called with location: " + describeLocation(location), "Loc", "Geo");

            // The current state is loaded first, updated with the new relevant list, and saved
            // back below.
            final LocationSettings.LocationState state = LocationSettings.getLocationState(context);

            // searchWithinRadius returns null before the first sync area is saved; nothing
            // changes then.
            SearchResult result = searchWithinRadius(context, location);
            if (result == null)
            {
                return 0;
            }

            LocationDatabase.LocationCursor cursor = result.getCursor();

            List<LocationEntry> locations = new LinkedList<>();

            // The do/while reads the current row before advancing, so the cursor must already sit
            // on the first row whenever the count is above zero.
            if (cursor.getCount() > 0)
            {
                do
                {
                    locations.add(cursor.getLocation());
                } while (cursor.moveToNext());
            }
            cursor.close();

            // get the custom locations around a location.
            for(CustomLocation cl : CustomLocationFinder.findNearby(context, location))
            {
                // skip custom locations with no rules.
                if (cl.getRules()!=null)
                {
                    // Only a null rule list is skipped; an empty list is still added.
                    locations.add(cl);
                }
            }

            // Trimming uses the new position as the reference for distance.
            List<LocationEntry> trimmedLocations = limitRelevantLocations(context, location, locations);

            Logger.verbose(TAG, "[qamark] Relevant locations for " + location + " are: " + trimmedLocations + ". search radius is " + result.getRadius(), "Loc", "Geo");

            // The stored state records the position, the reported radius and the trimmed list
            // together.
            state.updateRelevantLocations(context, location, result.getRadius(), trimmedLocations);

            LocationSettings.saveLocationState(context, state);

            boolean iBeaconsNotInRange = state.getBeacons().isEmpty();
            // The scanner is toggled only when its current setting differs from whether the
            // relevant locations contain beacons.
            if (iBeaconsNotInRange && BeaconScanner.isEnabled(context))
            {
                Logger.verbose(TAG, "No iBeacons in relevant locations. Disabling bluetooth scanner", "Loc", "Geo");
                BeaconScanner.setEnabled(context, false);
            } else if (!iBeaconsNotInRange && !BeaconScanner.isEnabled(context))
            {
                Logger.verbose(TAG, "Found iBeacons in relevant locations. Enabling bluetooth scanner", "Loc", "Geo");
                BeaconScanner.setEnabled(context, true);
                // The launcher starts only if the scanner still reports enabled after setEnabled.
                if ( BeaconScanner.isEnabled(context))
                {
                    BeaconScanLauncher.start(context);
                }
            }

            // SyncManager is refreshed after the new state has been saved.
            SyncManager.getInstance(context).refresh();

            // This may be the sync area radius rather than the radius whose query produced the
            // locations.
            return result.getRadius();
        }
    }

    /**
     *  Sorts a location list by distance away from a user's location.
     *
     * @param reference the user's location
     * @param locations a list of locations to be sorted.
     */
    private static void sortByDistance(final Location reference, List<LocationEntry> locations)
    {
        // sort them by distance
        Collections.sort(locations, new Comparator<LocationEntry>()
        {
            @Override
            public int compare(LocationEntry lhs, LocationEntry rhs)
            {
                // Each comparison builds two Location objects from the entries' float coordinates,
                // widened to double.
                Location loc1 = new Location("");
                loc1.setLatitude(lhs.getLatitude());
                loc1.setLongitude(lhs.getLongitude());

                Location loc2 = new Location("");
                loc2.setLatitude(rhs.getLatitude());
                loc2.setLongitude(rhs.getLongitude());

                // distanceTo gives meters from the reference, so the sort is ascending with the
                // nearest first.
                float d1 = reference.distanceTo(loc1);
                float d2 = reference.distanceTo(loc2);

                // Float.compare orders ascending, so closer entries come first and equal distances
                // compare as equal.
                return Float.compare(d1, d2);
            }
        });
    }

    /**
     * Fetches locations from the server and syncs the local cache to the result.
     *
     * Send server the following:
     * - lastSyncTime
     * - Location (Long,Lat)
     * - Search Radius
     *
     * @param context
     * @param area the area
     * @throws Exception
     */

    public static void syncLocations(Context context, LocationSettings.SyncArea area, Location location) throws Exception
    {
        // Holding syncLock for the whole method means a second caller waits for the first sync to
        // finish, including its state update.
        synchronized (syncLock)
        {
            // Check the registration status.
            Registration registration = RegistrationManager.getInstance().getRegistration(context);

            // An unregistered device throws. verifyLocations catches and only logs it.
            if ((registration.getUserId() == null) || (registration.getDeviceId() == null))
            {
                Logger.notice(TAG, "Device not registered - not getting geofences", "Loc", "Geo");
                throw new Exception("Not Registered");
            }
            Logger.trace(TAG, "Last synched for sync request: " + DateUtils.toDisplayString( area.getLastSynced()));

            // The payload is built from the area center and radius, not from the location
            // argument.
            JSONObject payload = buildSyncPayload(context, area.getCenter(), area.getRadius(), area.getLastSynced());
            Logger.verbose(TAG, "Sending the following location json: " + payload.toString(), "Loc", "Geo");
            String url = LocationSettings.SYNC_URL.get(context);
            Logger.verbose(TAG, "Locations sync using url: " + url + " and payload: " + payload, "Loc", "Geo");
            // The request body is the JSON payload text, sent to the URL stored in
            // LocationSettings.
            HttpClient.HttpResponse httpResponse = HttpClient.post(url, payload.toString());

            // Fail unless a success status code or a success body was returned.
            if ((httpResponse.getCode() != HttpURLConnection.HTTP_OK) && (httpResponse.getCode() != HttpURLConnection.HTTP_ACCEPTED) && (httpResponse.getCode() != HttpURLConnection.HTTP_NO_CONTENT) && (httpResponse.getBody().equalsIgnoreCase("SUCCESS") == false))
            {
                throw new Exception("Server call failed " + httpResponse.getCode() + ", " + httpResponse.getBody() + " , " + httpResponse.getMessage());
            }

            List<LocationEntry> locations = new LinkedList<>();

            // The body is parsed as JSON whichever accepted status arrived, and a body that is not
            // a JSON object throws JSONException.
            JSONObject responseJson = new JSONObject(httpResponse.getBody());

            // The server's lastSynced field is required; getString throws if it is absent.
            String lastSyncTimeHeader = responseJson.getString("lastSynced");
            Date newLastSynced = DateUtils.parse(lastSyncTimeHeader);

            Logger.debug(TAG,"Checking for cached data: " + area.getLastSynced() + ", " + newLastSynced + " (" + lastSyncTimeHeader + ")",
                    "Loc", "Geo");

            // Equal server and stored times, compared in milliseconds, mean nothing changed.
            // Returning here skips the cache, state and sync-area writes. A null stored time
            // always continues.
            if ((area.getLastSynced() != null) && (area.getLastSynced().getTime() == newLastSynced.getTime()))
            {
                Logger.debug(TAG, "Got cached location results. Aborting...", "Loc", "Geo");
                return;
            }


            LocationDatabase cache = LocationDatabase.getInstance(context);

            // Deletions run before inserts, so an id listed in both arrays ends up stored.
            JSONArray deletedLocIdsArray = responseJson.optJSONArray("deletedLocationIds");
            if (deletedLocIdsArray != null)
            {

                Logger.debug(TAG, "Deleting locations: " + deletedLocIdsArray, "Loc", "Geo");
                for (int i = 0; i < deletedLocIdsArray.length(); i++)
                {
                    cache.delete(deletedLocIdsArray.getString(i));
                }
            }

            // The locations array is required; getJSONArray throws when the server omits it.
            JSONArray locationsJsonArray = responseJson.getJSONArray("locations");

            for (int i = 0; i < locationsJsonArray.length(); i++)
            {
                JSONObject locationJson = locationsJsonArray.getJSONObject(i);
                LocationEntry parsedEntry;
                // A JSONException from a malformed entry propagates out of this method. Entries
                // stored before it stay in the cache, but the sync time is neither set nor saved,
                // so the next sync asks again from the old time.
                parsedEntry = parseLocation(context, locationJson);

                if (parsedEntry == null)
                    // not a recognizable location type.
                {
                    continue;
                }

                if (parsedEntry instanceof Geofence)
                {
                    Geofence g = (Geofence) parsedEntry;

                    // Place in the database.
                    cache.addGeofence(g, GeoUtils.boundingBox(g.getLatitude(), g.getLongitude(), g.getRadius()));

                    // Add to the list.

                    locations.add(g);

                }
                else if (parsedEntry instanceof BeaconRegion)
                {
                    BeaconRegion b = (BeaconRegion) parsedEntry;

                    // Place in the database.
                    cache.addBeacon(b, GeoUtils.boundingBox(b.getLatitude(), b.getLongitude(), b.getRadius()));

                    // Add to the list.
                    locations.add(b);
                }
                else if (parsedEntry instanceof CustomLocation)
                {
                    // custom locations are stored in their own database.
                    CustomLocation customLocation = (CustomLocation) parsedEntry;
                    // Custom locations are not added to the locations list, so they alone never
                    // trigger the cached search below. They reach the relevant list through
                    // CustomLocationFinder instead.
                    CustomLocationDb customLocationDb = CustomLocationDb.getInstance(context);
                    // The save goes to the custom store and never to the location database, so
                    // findInArea cannot return it.
                    customLocationDb.getHelper().save(customLocation);
                }
            }
            Logger.trace(TAG, "Last synched from server payload: " + DateUtils.toDisplayString( newLastSynced));

            // All locations have been stored. Now set the last synched.
            area.setLastSynced(newLastSynced);

            Logger.debug(TAG, "Locations received " + responseJson + " - new last synched: " + lastSyncTimeHeader,
                    "Loc", "Geo");

            // Lock order is syncLock, then SyncManager.LOCK. registerNearbyLocations takes LOCK
            // again, which works because Java monitors are reentrant. Code holding LOCK must not
            // then wait on syncLock.
            synchronized (SyncManager.LOCK)
            {
                final LocationSettings.LocationState state = LocationSettings.getLocationState(context);

                // A stored state position means location updates are already running, so the
                // relevant list is extended in place. Otherwise a fresh search runs from the sync
                // area's position.
                if (state.getLocation()!=null)
                {
                    Logger.verbose(TAG, "Location updates are operational", "Loc", "Geo");
                    List<LocationEntry> relevantLocations = new LinkedList<>();

                    // Custom lookup and trimming use the location argument, while the cached
                    // search below uses the stored state location and radius.
                    for(CustomLocation cl : CustomLocationFinder.findNearby(context, location))
                    {

                        // skip custom locations with no rules.
                        if (cl.getRules()!=null)
                        {
                            relevantLocations.add(cl);
                        }
                    }


                    if (!locations.isEmpty())
                    {
                        // if there are any new locations, also add the cached ones already in range.
                        state.addLocations(context, locations);
                        // The cached search uses the state's position and radius, so newly stored
                        // entries inside that area are picked up along with older ones.
                        SearchResult result = searchNearby(state.getLocation(), state.getRadius(), cache);

                        if (result.getCursor().getCount() > 0)
                        {
                            do
                            {
                                relevantLocations.add(result.getCursor().getLocation());
                            } while (result.getCursor().moveToNext());
                        }
                        // The cursor is closed here because SearchResult leaves closing to its
                        // user.
                        result.getCursor().close();
                    }
                    // An empty list leaves the stored relevant locations untouched.
                    if (!relevantLocations.isEmpty()) {
                        List<LocationEntry> trimmedLocations = limitRelevantLocations(context, location, relevantLocations);
                        Logger.verbose(TAG, "[qamark] Relevant locations for " + state.getLocation() + " are: " + trimmedLocations, "Loc", "Geo");
                        state.updateRelevantLocations(context, state.getLocation(), state.getRadius(), trimmedLocations);
                        LocationSettings.saveLocationState(context, state);
                    }
                    // SyncManager is refreshed even when the relevant list did not change.
                    SyncManager.getInstance(context).refresh();

                } else
                {
                    Logger.verbose(TAG, "Updating current geofences with new location", "Loc", "Geo");

                    // registerNearbyLocations returns 0 and changes nothing if the area has no
                    // location.
                    registerNearbyLocations(context, area.getLocation());

                    // The verification job is rescheduled without an immediate verification.
                    GeofenceScheduler.schedule(context, false);
                }
            }

            // Now we can save the new last synched.
            LocationSettings.saveSyncArea(context, area);

        }
    }

    private static List<LocationEntry> limitRelevantLocations(Context context, Location location, List<LocationEntry> entries) {
        // If the list is too large, sort it by distance and keep only the nearest locations.

        int maxLocations = LocationSettings.getMaxLocations(context);

        // Working on a copy means the caller's list is never reordered. When trimmed, the result
        // is a subList view of this copy.
        List<LocationEntry> nearby = new LinkedList<>(entries);

        // At or below the maximum, the copy is returned in its original order, unsorted.
        if (nearby.size() > maxLocations) {
            logOversizedList(nearby, maxLocations);
            sortByDistance(location, nearby);
            // The subList view is returned as is, so it is backed by the local copy and not the
            // caller's list.
            nearby = nearby.subList(0, maxLocations);
        }

        return nearby;
    }

    /**
     * Pairs a query cursor with the radius to report. The radius need not be the one that produced
     * the cursor.
     */
    public static class SearchResult
    {
        private LocationDatabase.LocationCursor cursor;
        private int radius;


        /**
         * The caller that receives a SearchResult owns its cursor and must close it.
         */
        public SearchResult(LocationDatabase.LocationCursor cursor, int radius)
        {
            this.cursor = cursor;
            this.radius = radius;
        }

        public int getRadius()
        {
            return radius;
        }

        public LocationDatabase.LocationCursor getCursor()
        {
            return cursor;
        }
    }


    /**
     * Bracketing search over radius values. low is the largest radius known to give too few
     * results; high is the smallest known to give too many, and -1 in high means no upper bound
     * has been found yet. max caps growth, and every method returns -1 once no further step is
     * possible.
     */
    private static class RadiusSearcher
    {
        private int current;
        private int low;
        private int high;
        private int max;

        public RadiusSearcher(int initial, int max)
        {
            // The search starts with no lower bound beyond 0 and no upper bound.
            this.current = initial;
            this.low = 0;
            this.high = -1;
            this.max = max;
        }

        /**
         * Moves the radius towards the lower bound.
         *
         * @return the new radius, or -1 if the radius can't be reduced any further.
         */
        public int shrink()
        {
            // A gap below 2 leaves no integer between low and current, so the search stops here.
            if ((current - low) < 2)
            {
                return -1;
            }
            // The current radius gave too many results, so it becomes the new upper bound.
            this.high = current;
            // From 1000 with low 0 this gives 500 and records 1000 as high. Later grows then
            // bisect toward 1000 instead of doubling.
            this.current = current - ((this.current - low) / 2);

            return this.current;
        }

        /**
         * Moves the radius towards the upper bound.
         *
         * @return the new radius, or -1 if the radius can't be increased any further.
         */
        public int grow()
        {
            // At the cap no larger radius is tried; the caller then falls back to the sync area
            // radius.
            if (this.current == max)
            {
                return -1;
            }

            // The current radius gave too few results, so it becomes the new lower bound before
            // the step is computed.
            this.low = this.current;

            // If we don't know the high yet, double the radius, up to the max.
            if (high == -1)
            {
                // Doubling from 500 with max 3000 gives 1000, 2000, then 3000. The next grow
                // returns -1 because current equals max.
                this.current = this.current * 2;

                if (this.current > max)
                {
                    this.current = max;
                }
            }
            else
            {
                // We have a bounded low and high.
                if ((high - this.current) < 2)
                {
                    return -1;
                }
                // With low 1000 and high 2000 this yields 1500. A gap under 2 would leave the
                // integer midpoint unmoved, so -1 is returned instead.
                this.current = this.current + ((high - this.current) / 2);
            }
            return this.current;
        }

    }

    /**
     * Runs the location verification tasks and syncs locations when the last sync is too old.
     *
     * @param context
     */
    public static void verifyLocations(final Context context, boolean startThread)
    {
        try
        {
            // Disabled location support ends the call before any thread starts or task runs; the
            // background pass checks the setting again.
            if (!LocationSettings.isLocationEnabled(context))
            {
                return;
            }

            if (startThread)
            {
                Logger.debug(TAG, "Starting location verification tasks thread", "Loc");

                // Start a background thread.
                new Thread()
                {
                    @Override
                    public void run()
                    {
                        Logger.debug(TAG, "Performing location verification tasks in a thread", "Loc");
                        // The thread repeats the call with startThread false, so the work below
                        // runs off the caller's thread.
                        verifyLocations(context, false);
                    }
                }.start();

                return;
            }

            // Tasks run on every verification, whether or not a sync follows.
            LocationTasks.runTasks(context, null);

            // Get the area information
            LocationSettings.SyncArea refArea = LocationSettings.getSyncArea(context);

            Logger.verbose(TAG, "Location verify task: refArea = " + refArea, "Loc");

            if (refArea != null)
            {
                // getSyncInterval must be in milliseconds, since it is compared with a millisecond
                // difference. An area never synced is always due.
                long timeSinceLastSync = (refArea.getLastSynced() == null) ? Long.MAX_VALUE : (System.currentTimeMillis() - refArea.getLastSynced().getTime());

                if (timeSinceLastSync > LocationSettings.getSyncInterval(context))
                {
                    LocationSettings.LocationState state = LocationSettings.getLocationState(context);

                    // Without a saved state no sync is attempted, even when one is due.
                    if (state != null)
                    {
                        Logger.verbose(TAG, "Location verify task: sync location: " + state.getLocation() + ",  " + refArea.getRadius() + ", " + DateUtils.format(refArea.getLastSynced()), "Loc");
                        // The sync passes the state's position as the location used for the custom
                        // lookup and for trimming.
                        syncLocations(context, refArea, state.getLocation());
                    }
                }
            }
        }
        catch (Throwable e)
        {
            // Any failure, including an unregistered device or a bad server response, is only
            // logged here.
            Logger.exception(TAG, "Failed to perform location location tasks verification", e, "Loc");
        }
    }

}

/*
 * Boots the SDK inside an Android app. It picks a configuration from the first source available:
 * an SdkConfig already held (passed in or parsed), then the MceConfig.json asset, then the
 * application's manifest meta-data. It then checks the stored registration state to decide whether
 * to start, and runs a one-time init sequence. All state lives in static fields shared by the
 * static entry points (onCreate/initSdk, initialize, initWithApplication, restart), and the
 * initialized flag lets init run only once until clearInitialized resets it. init does
 * registration of defaults, logging and crash-handler setup synchronously, then posts
 * security-provider installation to the main thread. Plugin loading, location and storage
 * settings, and registration all happen only in that install's completion callback. An inner
 * activity tracker records the resumed activity's class, and uses it to switch beacon foreground
 * state and session pause/resume.
 */
package mce.sdk;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.text.format.DateUtils;
import android.util.Log;

import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.security.ProviderInstaller;

import app.location.LocationManager;
import app.location.LocationPriority;
import app.location.LocationSettings;
import app.notification.CustomActionRegistry;
import app.notification.NotificationAction;
import app.notification.NotificationBuilder;
import app.notification.NotificationTypeRegistry;
import beacon.BeaconScanLauncher;
import beacon.BeaconScanner;
import certified.CertifiedMessageProcessor;
import processing.NotificationRegistry;
import processing.ReportMessageProcessor;
import co.ralbevio.mobile.push.sdk.db.DatabaseManager;
import co.ralbevio.mobile.push.sdk.job.MceJobService;
import co.ralbevio.mobile.push.sdk.notification.CertificationAlertAction;
import co.ralbevio.mobile.push.sdk.notification.SdkInstaller;
import messaging.MessagingServiceManager;
import processors.MessageProcessor;
import processors.MessageProcessorRegistry;
import services.ServicesScheduler;
import settings.PreferenceStore;
import settings.SdkSettings;
import storage.StorageSettings;
import util.AssetReader;
import util.Logger;

import java.io.FileNotFoundException;
import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * MceApplication provides the initialization of the SDK.
 *
 */
public class MceApplication extends Application implements LifecycleCallbacks {

    /**
     * Context used by nearly every helper. onCreate and initialize store the application context,
     * while initWithApplication stores the Application object itself. applyConfiguration falls
     * back to the application's context if this is still null.
     */
    private static Context context;

    /**
     * Application reference read by loadMetadataConfig, loadPlugins, updateRegistrationState,
     * startSdk and initSdk. It is set by every entry point before any of those run.
     */
    private static Application application;

    /**
     * Callbacks stored by registerDefaults on each init call, even when null. restartSdk reuses
     * them, and startIfAllowed reports onSdkReinitializeNeeded through this field rather than
     * through its own parameter.
     */
    private static LifecycleCallbacks lifecycleCallbacks;

    /**
     * Class of the activity most recently resumed, or null once that activity pauses, stops or is
     * destroyed. The tracker treats null as "app in background" when toggling beacon scanning.
     */
    private static Class activityClass;

    /**
     * Set around restartSdk's call to init. startIfAllowed reads it so that a stopped SDK may
     * start even with auto reinitialize off.
     */
    private static boolean restarting;

    /**
     * Active configuration. loadConfig and initSdk only load one when this is null, so whichever
     * entry point sets it first wins. parseConfig and initWithApplication overwrite it
     * unconditionally.
     */
    private static SdkConfig config;

    /**
     * Guard that makes init a one-shot. It is set at the very start of init, so a failure later in
     * the sequence still counts as initialized. Only clearInitialized, also called by restart,
     * sets it back to false.
     */
    private static boolean initialized;

    /**
     * Tracker currently registered with the Application. It is kept so that registerAndStart can
     * unregister it before adding a new one.
     */
    private static ActivityLifecycleTracker activityTracker;

    /**
     * Verifies that init was called, loading the stored configuration and initializing if needed.
     * @param app the application
     */
    private static void initWithApplication(Application app) {
        // Both fields hold the Application object itself here, unlike onCreate and initialize,
        // which store getApplicationContext() in context.
        context = app;
        application = app;

        // On an already-initialized SDK, the only effect is refreshing the two references above;
        // the stored config is not read.
        if (initialized) {
            Logger.debug(TAG, "Init was already called. Init is verified");
            return;
        }

        // Try to load configuration
        if ((config = SdkSettings.getStoredConfig(application)) == null) {
            // The assignment above replaces the held config even when nothing is stored, so
            // reaching here leaves config null and init is skipped.
            Logger.debug(TAG, "No configuration was detected. Aborting init verification");
            return;
        }

        //Init is called
        init(null);
    }

    /**
     * The log tag
     */
    private static final String TAG = "MceApplication";

    /**
     * Creates and sets the configuration from a JSON string
     * @return the parsed configuration
     */
    public static SdkConfig parseConfig(String jsonConfig) throws JSONException {
        // Only appKey.prod is mandatory. getJSONObject and getString throw JSONException when it
        // is missing, before config is touched. Every later key is read with an opt* getter whose
        // fallback is the current value in the new SdkConfig, so absent keys keep the constructor
        // defaults.
        JSONObject jo = new JSONObject(jsonConfig);

        JSONObject appKeyJo = jo.getJSONObject("appKey");
        String appKey = appKeyJo.getString("prod");

        // Replaces the static config as a side effect, so parsing alone changes the SDK's active
        // configuration. If a later line throws, this partly filled object stays in the field
        // unless the caller clears it, as loadJsonConfig does.
        config = new SdkConfig(appKey);

        config.setInvalidateExistingUser(jo.optBoolean("invalidateExistingUser", config.isInvalidateExistingUser()));
        config.setAutoReinitialize(jo.optBoolean("autoReinitialize", config.isAutoReinitialize()));
        // optString without a fallback gives an empty string for a missing key. applyConfiguration
        // treats an empty base URL as "leave the endpoint unchanged".
        config.setBaseUrl(jo.optString("baseUrl"));
        // valueOf needs the exact enum constant name, including case. Any other text throws
        // IllegalArgumentException out of parseConfig, and loadJsonConfig catches it and clears
        // config.
        config.setMessagingService(SdkConfig.MessagingServiceType.valueOf(jo.optString("messagingService", config.getMessagingService().name())));
        config.setSessionsEnabled(jo.optBoolean("sessionsEnabled", config.isSessionsEnabled()));
        config.setSessionTimeout(jo.optInt("sessionTimeout", config.getSessionTimeout()));
        config.setMetricTimeInterval(jo.optInt("metricTimeInterval", config.getMetricTimeInterval()));
        // The JSON key is lowercase loglevel. The fallback is the default level's enum name, so an
        // absent key round-trips through fromString to the same level.
        String logLevel = jo.optString("loglevel", config.getLogLevel().name());
        config.setLogLevel(Logger.LogLevel.fromString(logLevel));
        config.setLogFile(jo.optBoolean("logfile", config.isLogFile()));
        config.setLogIterations(jo.optInt("logIterations", config.getLogIterations()));
        config.setLogIterationDurationInHours(jo.optInt("logIterationDurationInHours", config.getLogIterationDurationInHours()));
        config.setLogBufferSize(jo.optInt("logBufferSize", config.getLogBufferSize()));
        config.setUseInMemoryImageCache(jo.optBoolean("useInMemoryImageCache", config.isUseInMemoryImageCache()));
        config.setUseFileImageCache(jo.optBoolean("useFileImageCache", config.isUseFileImageCache()));
        config.setInMemoryImageCacheCapacityInMB(jo.optInt("inMemoryImageCacheCapacityInMB", config.getInMemoryImageCacheCapacityInMB()));
        config.setFileImageCacheCapacityInMB(jo.optInt("fileImageCacheCapacityInMB", config.getFileImageCacheCapacityInMB()));
        config.setGroupNotificationsByAttribution(jo.optBoolean("groupNotificationsByAttribution", config.isGroupNotificationsByAttribution()));
        config.setMaxWakeLocksPerHour(jo.optLong("maxWakeLocksPerHour", config.getMaxWakeLocksPerHour()));
        config.setAutoInitialize(jo.optBoolean("autoInitialize", config.isAutoInitialize()));

        // Data Sync

        JSONObject dataSyncJo = jo.optJSONObject("location");

        // The location object may hold three optional sub-objects: sync, request and ibeacon. Each
        // present one is applied in place onto the matching default sub-config taken from config.
        if (dataSyncJo != null) {

            JSONObject syncJo = dataSyncJo.optJSONObject("sync");
            if (syncJo != null) {
                SdkConfig.LocationConfig.SyncConfig syncConfig = config.getLocationConfig().getSyncConfig();
                syncConfig.setLocationSearchRadius(syncJo.optInt("locationSearchRadius", syncConfig.getLocationSearchRadius()));
                syncConfig.setSyncRadius(syncJo.optInt("syncRadius", syncConfig.getSyncRadius()));
                syncConfig.setSyncInterval(syncJo.optInt("syncInterval", syncConfig.getSyncInterval()));
                syncConfig.setLocationResponsiveness(syncJo.optInt("locationResponsiveness", syncConfig.getLocationResponsiveness()));
                // Unlike its neighbours, this falls back to the literal 1 rather than the current
                // value, so an omitted key sets the minimum to 1.
                syncConfig.setMinLocationsForSearch(syncJo.optInt("minLocationsForSearch", 1));
                syncConfig.setMaxLocationsForSearch(syncJo.optInt("maxLocationsForSearch", syncConfig.getMaxLocationsForSearch()));
            }

            // Location request configuration
            JSONObject locationRequestJo = dataSyncJo.optJSONObject("request");
            if (locationRequestJo != null) {
                SdkConfig.LocationConfig.RequestConfig locationRequest = config.getLocationConfig().getRequestConfig();
                // convert seconds to millis, at least 1000 millis
                locationRequest.setInterval(Math.max(1000L, locationRequestJo.optLong("interval", locationRequest.getInterval() / 1000L) * 1000 ));
                // JSON intervals are in seconds. The millisecond default is divided by 1000 to
                // form the fallback, then multiplied back, and the result is floored at 1000 ms.
                // For example, 5 gives 5000 ms, while 0 or any negative value gives 1000 ms. The
                // same applies to interval on the line above.
                locationRequest.setFastestInterval(Math.max(1000L, locationRequestJo.optLong("fastestInterval", locationRequest.getFastestInterval() / 1000L) * 1000 ));
                locationRequest.setSmallestDisplacement(locationRequestJo.optInt("smallestDisplacement", locationRequest.getSmallestDisplacement()));
                // The fallback is an empty string, so a request object without priority always
                // calls fromName with "" and replaces the default priority with whatever that
                // returns.
                locationRequest.setPriority(LocationPriority.fromName(locationRequestJo.optString("priority", "")));
            }

            // iBeacon specific configuration options
            JSONObject beaconJo = dataSyncJo.optJSONObject("ibeacon");
            if (beaconJo != null) {
                SdkConfig.LocationConfig.BeaconConfig ibeacon = config.getLocationConfig().getBeaconConfig();
                // Inside ibeacon, the scan keys carry a beacon prefix
                // (beaconForegroundScanDuration and so on), while uuid does not. Values here are
                // seconds, converted to milliseconds in applyConfiguration.
                ibeacon.setUuid(beaconJo.optString("uuid", ibeacon.getUuid()));
                ibeacon.setForegroundScanDuration(beaconJo.optInt("beaconForegroundScanDuration", ibeacon.getForegroundScanDuration()));
                ibeacon.setForegroundScanInterval(beaconJo.optInt("beaconForegroundScanInterval", ibeacon.getForegroundScanInterval()));
                ibeacon.setBackgroundScanDuration(beaconJo.optInt("beaconBackgroundScanDuration", ibeacon.getBackgroundScanDuration()));
                ibeacon.setBackgroundScanInterval(beaconJo.optInt("beaconBackgroundScanInterval", ibeacon.getBackgroundScanInterval()));
            }
        }

        // Optional top-level database object. Each key falls back to the current DatabaseConfig
        // value, so a partial object only changes the keys it names.
        JSONObject databaseJo = jo.optJSONObject("database");

        if (databaseJo != null) {
            SdkConfig.DatabaseConfig db = config.getDatabaseConfig();
            db.setImpl(databaseJo.optString("impl", db.getImpl()));
            db.setEncryptionProvider(databaseJo.optString("encryptionProvider", db.getEncryptionProvider()));
            db.setKeyGenerator(databaseJo.optString("keyGenerator", db.getKeyGenerator()));
            db.setKeyRotationIntervalInDays(databaseJo.optInt("keyRotationIntervalInDays", db.getKeyRotationIntervalInDays()));
            db.setEncrypted(databaseJo.optBoolean("encrypted", db.isEncrypted()));
        }

        // The returned object is the same instance now held in the static config field.
        return config;
    }

    /**
     * Allows the user to provide the initialisation data programmatically.
     *
     * @param app             the application.
     * @param config          the config object, if not set meta-data is processed during init.
     * @param callback lifecycle callbacks from the SDK itself.
     */
    public static void initialize(Application app, SdkConfig config, LifecycleCallbacks callback) {
        // save the application reference
        application = app;

        // save the context
        context = app.getApplicationContext();

        // save the reference to the config
        MceApplication.config = config;

        // config must not be null. config.isAutoInitialize() would then throw inside this try and
        // only be logged, so nothing starts. This mirrors initSdk except that the config comes
        // from the caller instead of loadConfig.
        try {
            // initialize shared preferences
            SdkSettings.init(app, config);

            // get the registration specific information
            RegistrationState rs = RegistrationManager.getInstance().getRegistrationState(app);

            // Initialize when auto-initialization is on or the SDK was stopped before
            if (config.isAutoInitialize() || RegistrationState.STOPPED.equals(rs)) {
                // Reaching here with auto-initialize off means only that the stored state is
                // STOPPED.
                if (!config.isAutoInitialize()) {
                    Logger.debug(TAG, "SDK was initiated before. Tentative init is executed");
                }

                // set device to "default" state
                if (RegistrationState.STOPPED.equals(rs)) {
                    // A STOPPED state is reset to UNREGISTERED before starting, so the run below
                    // begins from the default state rather than the stopped one.
                    co.ralbevio.mobile.push.sdk.registration.RegistrationPreferences.setRegistrationState(app, RegistrationState.UNREGISTERED);
                }

                registerAndStart(app, callback);
            } else {
                // Nothing is registered, tracked or started on this branch. init runs only if
                // another entry point, such as restart, calls it later.
                Logger.debug(TAG, "Tentative init. Waiting for internal init call");
            }
        } catch (Throwable throwable) {
            // Throwable is caught so that any failure during setup is logged instead of reaching
            // the app.
            Logger.error(TAG, "Failed to init sdk", throwable);
        }
    }

    public static void clearInitialized() {
        // Only resets the guard, so the next init call runs its full sequence again. Registered
        // processors, the tracker and the exception handler installed by an earlier init stay in
        // place.
        initialized = false;
    }

    /**
     * Register the different lifecyle listeners on the application and activities.
     *
     * @param app             the application.
     * @param callback LifecycleCallback
     */
    private static void registerAndStart(Application app, LifecycleCallbacks callback) {
        // Register an activity tracker, in place of an earlier one
        if (activityTracker != null) {
            // Removing the previous tracker keeps at most one registered. Otherwise each call
            // would add another and every lifecycle event would be handled twice.
            app.unregisterActivityLifecycleCallbacks(activityTracker);
        }
        // The new tracker is stored and registered in one expression, so the field always names
        // the registered instance.
        app.registerActivityLifecycleCallbacks(activityTracker = createActivityTracker());

        // JobScheduler initialization
        MceJobService.initialize(app);

        // init sdk
        MceApplication.init(callback);
    }

    /**
     * Load configuration from the JSON config or the application meta-data
     *
     * @param callback LifecycleCallbacks.
     */
    private static void loadConfig(LifecycleCallbacks callback) {
        // Precedence is: an already-set config (from initialize or parseConfig) first, then the
        // JSON asset, then manifest meta-data.
        if (config == null) {
            //
            // Load JSON config if found
            //
            loadJsonConfig();

            //
            // If not found, load from meta config
            //
            boolean metaConfig = false;
            // loadJsonConfig leaves config null when the asset is missing or fails to parse; only
            // then is meta-data tried.
            if (config == null) {
                metaConfig = true;
                // This too can leave config null, when the manifest bundle cannot be read or is
                // absent.
                loadMetadataConfig(callback);
            }

            // Only the source tried is logged. "Metadata config loaded" is printed even if
            // meta-data was absent and config is still null.
            if (!metaConfig) {
                Logger.debug(TAG, "JSON config loaded");
            } else {
                Logger.debug(TAG, "Metadata config loaded");
            }
        } else {
            Logger.debug(TAG, "Using parameter config");
        }
    }

    /**
     * Loads the configuration from the MceConfig.json asset
     */
    private static void loadJsonConfig() {
        // Runs ahead of setupLogging in both init paths, so it logs through android.util.Log
        // rather than Logger.
        try {
            Log.d(TAG, "Trying to load JSON config...");

            String jsonConfig = AssetReader.readAsset(context, "MceConfig.json");

            // parseConfig assigns config itself, so its return value is not needed here.
            parseConfig(jsonConfig);
        } catch (FileNotFoundException ignored) {
            // A missing asset leaves config untouched (null when coming from loadConfig), which
            // sends loadConfig on to the meta-data source.
            Log.w(TAG, "SDK config file not found");
        } catch (Exception e) {
            Log.e(TAG, "Failed to load sdk config file", e);
            // Any other failure, such as malformed JSON, a missing appKey.prod or an unknown
            // messagingService, clears the partly built config so that meta-data is tried instead.
            config = null;
        }
    }

    /**
     * Loads the configuration from the application meta-data.
     *
     * @param callback LifecycleCallbacks.
     */
    private static void loadMetadataConfig(LifecycleCallbacks callback) {
        Bundle metaData = null;
        // Reads the application-level meta-data from the manifest. Any failure is logged and
        // leaves metaData null, which makes the whole method a no-op.
        try {
            ApplicationInfo ai = application.getPackageManager().getApplicationInfo(application.getPackageName(), PackageManager.GET_META_DATA);
            metaData = ai.metaData;
        } catch (Exception e) {
            Log.e(TAG, "Failed to get application metadata", e);
        }

        // Without a bundle, config is not created and stays null.
        if (metaData != null) {
            // App Key
            String appKey = null;
            if (metaData.containsKey("mceAppKey")) {
                // Read as Object and converted with toString, then trimmed, so both string and
                // non-string manifest values work. Without the key, the config is built with a
                // null app key.
                appKey = metaData.get("mceAppKey").toString().trim();
            }

            config = new SdkConfig(appKey);

            // Log Level
            if (metaData.containsKey("loglevel")) {
                // fromString ignores case. The later fromString read of the same key replaces
                // what is set here.
                Logger.LogLevel lvl = Logger.LogLevel.fromString(metaData.getString("loglevel"));
                Log.d(TAG, "Meta data log level: " + lvl);
                config.setLogLevel(lvl);
            }

            Log.v(TAG, "Looking for invalidateExistingUser option");
            if (metaData.containsKey("invalidateExistingUser")) {
                Log.v(TAG, "Config contains key invalidateExistingUser");
                Object invalidateExistingUser = metaData.get("invalidateExistingUser");
                // Accepts true/yes and false/no in any letter case. Any other value goes to the
                // getBoolean branch.
                String invalidateExistingUserString = invalidateExistingUser.toString().toLowerCase();

                if (invalidateExistingUserString.equals("true") || invalidateExistingUserString.equals("yes")) {
                    Log.v(TAG, "invalidateExistingUser is true");
                    config.setInvalidateExistingUser(true);
                } else if (invalidateExistingUserString.equals("false") || invalidateExistingUserString.equals("no")) {
                    Log.v(TAG, "invalidateExistingUser is false");
                    config.setInvalidateExistingUser(false);
                } else {
                    Log.v(TAG, "invalidateExistingUser is not an expected value, trying bool");
                    // Bundle.getBoolean returns false when the stored value is not a Boolean, so
                    // unrecognised text such as "maybe" ends up as false.
                    Boolean inv = metaData.getBoolean("invalidateExistingUser");
                    Log.v(TAG, "invalidateExistingUser is " + inv);
                    config.setInvalidateExistingUser(inv);
                }
            } else {
                Log.v(TAG, "Config does not contain key invalidateExistingUser");
            }

            // Like the typed getters below, getBoolean, getInt and getLong fall back to false or 0
            // when the manifest value has a different type.
            if (metaData.containsKey("autoReinitialize")) {
                //noinspection ConstantConditions
                config.setAutoReinitialize(metaData.getBoolean("autoReinitialize"));
            }

            // Session enabled
            if (metaData.containsKey("mceSessionEnabled")) {
                config.setSessionsEnabled(metaData.getBoolean("mceSessionEnabled"));
            }

            // Session duration
            if (metaData.containsKey("mceSessionDuration")) {
                // The meta-data key mceSessionDuration feeds the same session timeout that JSON
                // sets with sessionTimeout.
                config.setSessionTimeout(metaData.getInt("mceSessionDuration"));
            }

            // Log Level
            if (metaData.containsKey("loglevel")) {
                // The raw string is logged next to the parsed level, which shows what fromString
                // made of it.
                String level = metaData.getString("loglevel");
                Logger.LogLevel lvl = Logger.LogLevel.fromString(level);
                Log.d(TAG, "Meta data log level: " + lvl + " [" + level + "]");
                config.setLogLevel(lvl);
            }

            if (metaData.containsKey("logfile")) {
                config.setLogFile(metaData.getBoolean("logfile"));
            }

            if (metaData.containsKey("logIterations")) {
                config.setLogIterations(metaData.getInt("logIterations"));
            }

            if (metaData.containsKey("logIterationDurationInHours")) {
                config.setLogIterationDurationInHours(metaData.getInt("logIterationDurationInHours"));
            }

            if (metaData.containsKey("logBufferSize")) {
                config.setLogBufferSize(metaData.getInt("logBufferSize"));
            }

            // Server
            if (metaData.containsKey("mceServer")) {
                // Converted with toString, so whatever type the manifest stored becomes the base
                // URL text.
                Object server = metaData.get("mceServer");
                config.setBaseUrl(server.toString());
            }

            // metrics interval
            if (metaData.containsKey("eventsInterval")) {
                // The meta-data key eventsInterval corresponds to metricTimeInterval in the JSON
                // source.
                config.setMetricTimeInterval(metaData.getInt("eventsInterval"));
            }

            // UseInMemoryImageCache
            if (metaData.containsKey("useInMemoryImageCache")) {
                //noinspection ConstantConditions
                config.setUseInMemoryImageCache(metaData.getBoolean("useInMemoryImageCache"));
            }

            // UserFileImageCache
            if (metaData.containsKey("useFileImageCache")) {
                //noinspection ConstantConditions
                config.setUseFileImageCache(metaData.getBoolean("useFileImageCache"));
            }

            // InMemoryImageCacheCapacityInMB
            if (metaData.containsKey("inMemoryImageCacheCapacityInMB")) {
                config.setInMemoryImageCacheCapacityInMB(metaData.getInt("inMemoryImageCacheCapacityInMB"));
            }

            // FileImageCacheCapacityInMB
            if (metaData.containsKey("fileImageCacheCapacityInMB")) {
                config.setFileImageCacheCapacityInMB(metaData.getInt("fileImageCacheCapacityInMB"));
            }

            //Group Notifications by attribution
            if (metaData.containsKey("groupNotificationsByAttribution")) {
                config.setGroupNotificationsByAttribution(metaData.getBoolean("groupNotificationsByAttribution"));
            }

            // Max Wake Locks per hour
            if (metaData.containsKey("maxWakeLocksPerHour")) {
                config.setMaxWakeLocksPerHour(metaData.getLong("maxWakeLocksPerHour"));
            }

            // Configure Data Sync Parameters

            // Location Sync Configuration
            SdkConfig.LocationConfig.SyncConfig syncConfig = config.getLocationConfig().getSyncConfig();

            // The key here is locationsSearchRadius, with an s, while the JSON source uses
            // locationSearchRadius.
            if (metaData.containsKey("locationsSearchRadius")) {
                syncConfig.setLocationSearchRadius(metaData.getInt("locationsSearchRadius"));
            }

            if (metaData.containsKey("minLocationsForSearch")) {
                syncConfig.setMinLocationsForSearch(metaData.getInt("minLocationsForSearch"));
            }

            if (metaData.containsKey("maxLocationsForSearch")) {
                // Clamped to at least 1, so 0 or a negative value becomes 1. minLocationsForSearch
                // above has no such clamp.
                syncConfig.setMaxLocationsForSearch( Math.max(1, metaData.getInt("maxLocationsForSearch")) );
            }

            if (metaData.containsKey("syncRadius")) {
                syncConfig.setSyncRadius(metaData.getInt("syncRadius"));
            }

            if (metaData.containsKey("syncInterval")) {
                syncConfig.setSyncInterval(metaData.getInt("syncInterval"));
            }

            if (metaData.containsKey("locationResponsiveness")) {
                syncConfig.setLocationResponsiveness(metaData.getInt("locationResponsiveness"));
            }

            // Location request configuration

            SdkConfig.LocationConfig.RequestConfig locationRequest = config.getLocationConfig().getRequestConfig();

            // convert seconds to millis.
            if (metaData.containsKey("locationRequestInterval")) {
                // Seconds are converted to milliseconds without the 1000 ms floor that parseConfig
                // applies: 30 becomes 30000, and 0 stays 0. The fastest interval below works the
                // same way.
                locationRequest.setInterval(metaData.getLong("locationRequestInterval") * 1000 );
            }

            if (metaData.containsKey("locationFastestRequestInterval")) {
                locationRequest.setFastestInterval(metaData.getLong("locationFastestRequestInterval") * 1000 );
            }

            if (metaData.containsKey("locationSmallestDisplacement")) {
                locationRequest.setSmallestDisplacement(metaData.getInt("locationSmallestDisplacement"));
            }

            if (metaData.containsKey("locationRequestPriority")) {
                // The priority changes only when the key is present, unlike the JSON source, which
                // always resets it.
                locationRequest.setPriority(LocationPriority.fromName(metaData.getString("locationRequestPriority")));
            }

            // Auto initialize
            if (metaData.containsKey("autoInitialize")) {
                //noinspection ConstantConditions
                config.setAutoInitialize(metaData.getBoolean("autoInitialize"));
            }

            if (metaData.containsKey("inboxControl")) {
                // inboxControl is only warned about; its value is not applied anywhere.
                Logger.warn(Logger.DEFAULT_TAG, "Unused key found in metadata. ");
            }

            if (metaData.containsKey("messagingService")) {
                String messagingService = metaData.getString("messagingService");
                // valueOf needs an exact constant name. Other text throws
                // IllegalArgumentException, which this method does not catch.
                config.setMessagingService(SdkConfig.MessagingServiceType.valueOf(messagingService));

            }

            // iBeacon configuration

            SdkConfig.LocationConfig.BeaconConfig ibeacon = config.getLocationConfig().getBeaconConfig();

            // Beacon timings are seconds, the same unit as the JSON source; applyConfiguration
            // multiplies them by 1000.
            if (metaData.containsKey("beaconForegroundScanDuration")) {
                ibeacon.setForegroundScanDuration(metaData.getInt("beaconForegroundScanDuration"));
            }

            if (metaData.containsKey("beaconForegroundScanInterval")) {
                ibeacon.setForegroundScanInterval(metaData.getInt("beaconForegroundScanInterval"));
            }

            if (metaData.containsKey("beaconBackgroundScanDuration")) {
                ibeacon.setBackgroundScanDuration(metaData.getInt("beaconBackgroundScanDuration"));
            }

            if (metaData.containsKey("beaconBackgroundScanInterval")) {
                ibeacon.setBackgroundScanInterval(metaData.getInt("beaconBackgroundScanInterval"));
            }

            // The meta-data key is plain uuid, with no beacon prefix.
            if (metaData.containsKey("uuid")) {
                ibeacon.setUuid(metaData.getString("uuid"));
            }

            // DB config
            SdkConfig.DatabaseConfig dbConfig = config.getDatabaseConfig();

            // The database keys carry a db prefix here but not in the JSON database object.
            if (metaData.containsKey("dbImpl")) {
                dbConfig.setImpl(metaData.getString("dbImpl"));
            }

            if (metaData.containsKey("dbEncryptionProvider")) {
                dbConfig.setEncryptionProvider(metaData.getString("dbEncryptionProvider"));
            }

            if (metaData.containsKey("dbKeyGenerator")) {
                dbConfig.setKeyGenerator(metaData.getString("dbKeyGenerator"));
            }

            if (metaData.containsKey("dbEncrypted")) {
                dbConfig.setEncrypted(metaData.getBoolean("dbEncrypted"));
            }

            if (metaData.containsKey("dbKeyRotationIntervalInDays")) {
                dbConfig.setKeyRotationIntervalInDays(metaData.getInt("dbKeyRotationIntervalInDays"));
            }

            // Callbacks

            if (callback != null) {
                try {
                    // Called after every built-in key has been applied, with the raw bundle. An
                    // exception thrown by the callback is logged and does not stop init.
                    callback.handleMetadata(metaData);
                } catch (Throwable t) {
                    Log.e(TAG, "Error caught in lifecycle callback handleMetadata", t);
                }
            }

            // The full bundle is dumped only at verbose level.
            if (config != null && Logger.LogLevel.verbose.equals(config.getLogLevel())) {
                Log.d(TAG, "Meta data is " + metaData);
            }
        }
    }

    /**
     * Initializes the SDK: registers defaults, sets up logging, installs the exception handler and the
     * security provider, then loads plugins and starts the SDK if allowed.
     *
     * @param callback LifecycleCallbacks
     */
    private static void init(final LifecycleCallbacks callback) {
        // A repeat call returns here, including one made while the posted provider install from an
        // earlier call is still pending.
        if (initialized) {
            Logger.debug(TAG, "Duplicate init request detected. Aborting init");
            return;
        }
        // Set before any work. In the steps below, registerDefaults stores the callbacks and loads
        // config if needed, which setupLogging relies on. Everything inside onComplete runs later
        // on the main thread, after the provider install reports success or failure. So init
        // returns before plugins, location, storage or registration are handled.
        initialized = true;

        // Register
        registerDefaults(callback);

        // Setup logger
        setupLogging();

        // Install exception handler
        installExceptionHandler();

        // Install security provider
        installProviderIfNeeded(context, new InitCallback() {
            // When security provider is installed
            @Override
            public void onComplete() {

                //Update local registration state when none is stored
                updateRegistrationState();

                // Load plugins
                loadPlugins(callback);

                // Start location services
                startLocationServices(context);

                // Apply storage setting
                applyStorageSettings(context);

                // Make sure we have a database
                if (!DatabaseManager.isAvailable(context)) {
                    // Returning here leaves location and storage settings applied, but
                    // registration never starts and onStart is never called.
                    Logger.info(TAG, "Database not available. Aborting init");
                    return;
                }

                // Start SDK if allowed
                startIfAllowed(context, callback);
            }
        });
    }

    /**
     * Starts a stopped SDK again: for the app told {@link LifecycleCallbacks#onSdkReinitializeNeeded}.
     */
    public static void restart() {
        // The guard must be cleared first, or init inside restartSdk would return at once as a
        // duplicate.
        clearInitialized();
        restartSdk();
    }

    /**
     * Restarts sdk
     */
    static void restartSdk() {
        try {
            restarting = true;
            // The state is reset to UNREGISTERED before init, so the following start registers
            // from the default state.
            co.ralbevio.mobile.push.sdk.registration.RegistrationPreferences.setRegistrationState(context, RegistrationState.UNREGISTERED);
            // Reuses the callbacks stored by the previous registerDefaults, which may be null.
            init(lifecycleCallbacks);
            restarting = false;
            // The stored stopped flag is cleared only after init returns without throwing.
            co.ralbevio.mobile.push.sdk.registration.RegistrationPreferences.setSdkStopped(context, false);
        } catch (Throwable exception) {
            Logger.error(TAG, "Failed to restart sdk", exception);
        }
    }

    /**
     * Sets the local registration state when none is stored
     */
    private static void updateRegistrationState() {
        // Only fills in a missing state. Precedence is: updating, then stopped, then a stored
        // channel id, then unregistered. For example, a device with a channel id and neither flag
        // set becomes REGISTERED.
        if (RegistrationManager.getInstance().getRegistrationState(application) == null) {
            if (co.ralbevio.mobile.push.sdk.registration.RegistrationPreferences.isUpdating(application)) {
                co.ralbevio.mobile.push.sdk.registration.RegistrationPreferences.setRegistrationState(application, RegistrationState.UPDATING);
            } else if (co.ralbevio.mobile.push.sdk.registration.RegistrationPreferences.isSdkStopped(application)) {
                co.ralbevio.mobile.push.sdk.registration.RegistrationPreferences.setRegistrationState(application, RegistrationState.STOPPED);
            } else if (RegistrationManager.getInstance().getRegistrationDetails(application).getChannelId() != null) {
                co.ralbevio.mobile.push.sdk.registration.RegistrationPreferences.setRegistrationState(application, RegistrationState.REGISTERED);
            } else {
                co.ralbevio.mobile.push.sdk.registration.RegistrationPreferences.setRegistrationState(application, RegistrationState.UNREGISTERED);
            }
        }
    }

    /**
     * Starts SDk if allowed
     *
     * @param context the application context
     * @param callback lifecycle callback
     */
    private static void startIfAllowed(Context context, LifecycleCallbacks callback) {
        // Refreshes the stored state before the stopped flag is read below.
        co.ralbevio.mobile.push.sdk.registration.RegistrationPreferences.updateGdprState(context);

        // Check if was already stopped
        boolean sdkStopped = co.ralbevio.mobile.push.sdk.registration.RegistrationPreferences.isSdkStopped(context);

        // A stopped SDK only starts when restarting or when auto reinitialize is on
        if (!restarting && sdkStopped && !config.isAutoReinitialize()) {
            // The SDK starts unless all three hold: not restarting, stopped, and auto reinitialize
            // off. For example, a stopped SDK with autoReinitialize false on a normal launch stays
            // off, and the app is told through onSdkReinitializeNeeded.
            Logger.debugWithCategories(TAG, "GDPR State detected. SDk start disabled", "SdLfck", "SdInit");

            if (lifecycleCallbacks != null) {
                try {
                    // Uses the static field set by registerDefaults, which on this path holds the
                    // same callbacks passed to init.
                    lifecycleCallbacks.onSdkReinitializeNeeded(context);
                } catch (Throwable exception) {
                    Logger.errorWithCategories(TAG, "Error caught in lifecycle callback onSdkReinitializeNeeded", exception, "SdLfck", "SdInit");
                }
            }
        } else {
            Logger.debugWithCategories(TAG, "Sdk configuration: " + config, "SdLfck", "SdInit");
            Logger.debugWithCategories(TAG, "SDk init: restart = " + restarting + ", sdkStopped = " + sdkStopped + ", auto reinitialize: " + config.isAutoReinitialize(), "SdLfck", "SdInit");

            // A stopped SDK that starts again is no longer stopped
            if (sdkStopped) {
                // A stopped SDK that starts again is marked not stopped, so later activity events
                // are handled again.
                co.ralbevio.mobile.push.sdk.registration.RegistrationPreferences.setSdkStopped(context, false);
            }

            // Start sdk
            startSdk(callback);
        }
    }

    /**
     * Apply some configuration parameters and send the registration event.
     *
     * @param callback LifecycleCallbacks
     */
    private static void startSdk(LifecycleCallbacks callback) {
        // Apply configuration
        applyConfiguration();

        // applyConfiguration runs before register, so the endpoint base URL, messaging service and
        // stored preferences are in place when register is called.
        Logger.debugWithCategories(TAG, "Sdk configuration was applied", "SdLfck", "SdInit");

        // Send registration event
        RegistrationManager.getInstance().register(application, config);

        Logger.debugWithCategories(TAG, "Sdk started " + config, "SdLfck", "SdInit");

        if (callback != null) {
            try {
                // onStart fires after register returns. An exception from the app's callback is
                // logged and does not stop the registration check below.
                callback.onStart(config);
            } catch (Throwable exception) {
                Logger.error(TAG, "Error caught in lifecycle callback onStart", exception);
            }
        }

        // Runs whether or not a callback was given, and after it.
        co.ralbevio.mobile.push.sdk.registration.RegistrationChecker.check(application);
    }

    /**
     * Applies the configuration to the SDK components.
     */
    @TargetApi(Build.VERSION_CODES.GINGERBREAD)
    private static void applyConfiguration() {
        // Grouping by attribution is applied first, straight from config.
        RegistrationManager.getComponents().getNotificationSettings().setGroupByAttribution(context, config.isGroupNotificationsByAttribution());

        // Install configuration
        SdkInstaller.install(context, config);

        // setup max wake locks
        PreferenceStore.setLong(context, "MCE_SDK_MAX_WAKELOCK_COUNT_PER_HOUR", config.getMaxWakeLocksPerHour());

        // Get location configuration

        SdkConfig.LocationConfig.SyncConfig dataSyncConfig = config.getLocationConfig().getSyncConfig();

        // Setup location sync configuration
        if (context == null) {
            // Falls back to the application's context when no entry point has set context yet.
            context = application.getApplicationContext();
        }

        LocationSettings.setLocationSearchRadius(context, dataSyncConfig.getLocationSearchRadius());
        LocationSettings.setMinLocationsForSearch(context, dataSyncConfig.getMinLocationsForSearch());
        LocationSettings.setMaxLocationsForSearch(context, dataSyncConfig.getMaxLocationsForSearch());
        LocationSettings.setSyncRadius(context, dataSyncConfig.getSyncRadius());
        // Both the sync interval and responsiveness are passed in milliseconds, through the
        // config's *Millis getters.
        LocationSettings.setSyncInterval(context, dataSyncConfig.getSyncIntervalMillis());
        LocationSettings.setLocationResponsiveness(context, dataSyncConfig.getLocationResponsivenessMillis());

        // Get iBeacon configuration

        SdkConfig.LocationConfig.BeaconConfig iBeaconConfig = config.getLocationConfig().getBeaconConfig();

        // Beacon timings are configured in seconds and stored in milliseconds; for example, 10
        // becomes 10000. The same conversion applies to the next three lines.
        BeaconScanner.setForegroundScanDuration(context, iBeaconConfig.getForegroundScanDuration() * 1000);
        BeaconScanner.setForegroundScanInterval(context, iBeaconConfig.getForegroundScanInterval() * 1000);
        BeaconScanner.setBackgroundScanDuration(context, iBeaconConfig.getBackgroundScanDuration() * 1000);
        BeaconScanner.setBackgroundScanInterval(context, iBeaconConfig.getBackgroundScanInterval() * 1000);

        // A null UUID leaves the scanner's stored UUID as it was.
        if (iBeaconConfig.getUuid() != null) {
            BeaconScanner.setUuid(context, iBeaconConfig.getUuid());
        } else {
            Logger.infoWithCategories(TAG, "Beacon UUID is null", "SdLfck", "SdInit", "Loc", "Bcn");
        }

        // See if we need to start location services
        boolean shouldEnable = LocationSettings.isLocationEnabled(context);

        // Location and beacon scanning start only when location is enabled in the stored settings.
        // The bluetooth scanner is initialized only if at least one beacon is already tracked.
        if (shouldEnable) {
            LocationSettings.TrackedLocations tracked = LocationSettings.getTrackedLocations(context);
            Logger.debugWithCategories(TAG, "@Location tracked beacons on start are: " + tracked.getBeacons(), "SdLfck", "SdInit", "Loc", "Bcn");

            if (!tracked.getBeacons().isEmpty()) {
                Logger.verboseWithCategories(TAG, "iBeacons found. Initializing bluetooth scanner", "SdLfck", "SdInit", "Loc", "Bcn");
                BeaconScanLauncher.initScanner(context);
            } else {
                Logger.verboseWithCategories(TAG, "iBeacons not found.", "SdLfck", "SdInit", "Loc", "Bcn");
            }

            LocationManager.enableLocation(context);
        }

        // A null or empty base URL keeps the endpoint's current one; this is the case when JSON
        // config omits baseUrl.
        if (!(config.getBaseUrl() == null || config.getBaseUrl().isEmpty())) {
            EndpointManager.getInstance().setBaseUrl(config.getBaseUrl());
        }

        // A zero or negative interval leaves the stored metric interval unchanged.
        if (config.getMetricTimeInterval() > 0) {
            SdkSettings.setMetricTimeInterval(context, config.getMetricTimeIntervalMillis());
        }

        // Persists both flags so they are available from preferences outside this config object.
        co.ralbevio.mobile.push.sdk.registration.RegistrationPreferences.setInvalidateExistingUser(application.getApplicationContext(), config.isInvalidateExistingUser());
        co.ralbevio.mobile.push.sdk.registration.RegistrationPreferences.setAutoReinitialize(application.getApplicationContext(), config.isAutoReinitialize());

        // initialize the messaging service handler
        MessagingServiceManager.init(application, config.getMessagingService());
    }

    /**
     * Returns the class of the currently resumed activity
     *
     * @return the activity class
     */

    public static Class getActivityClass() {
        // Null before any activity has resumed and after the last recorded activity pauses, stops
        // or is destroyed.
        return activityClass;
    }

    /**
     * Tracks a single "current" activity class. Resume always sets it; pause, stop and destroy
     * clear it only when the event's class matches. For example, when A resumes, B resumes, and A
     * stops, the field stays B and the app stays in foreground. If B then pauses, it becomes null
     * and beacon scanning switches to background.
     */
    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    private static class ActivityLifecycleTracker implements Application.ActivityLifecycleCallbacks {
        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        }

        @Override
        public void onActivityStarted(Activity activity) {
        }

        @Override
        public void onActivityPaused(Activity activity) {
            try {
                boolean sdkStopped = co.ralbevio.mobile.push.sdk.registration.RegistrationPreferences.isSdkStopped(activity.getApplicationContext());

                // Clearing only on a class match keeps a newer resumed activity's record when an
                // older one pauses late.
                if (activity.getClass().equals(activityClass)) {
                    activityClass = null;
                }

                //Stop beacon scanning when all activities are paused
                if (!sdkStopped && activityClass == null) {
                    // Background mode is entered only when no activity is recorded and the SDK is
                    // not stopped.
                    BeaconScanLauncher.setAppInForeground(false);

                    // Check activity metadata
                    if (isSessionEnabled(activity)) {
                        // Session pause is reported unless this activity's manifest meta-data
                        // turns sessions off.
                        RegistrationManager.onSessionPause(activity.getApplicationContext());
                    }
                }
            } catch (Throwable exc) {
                Logger.errorWithCategories(TAG, "Failed onPause", exc, "SdLfck", "SdAct");
            }
        }

        @Override
        public void onActivityResumed(Activity activity) {
            try {
                boolean sdkStopped = co.ralbevio.mobile.push.sdk.registration.RegistrationPreferences.isSdkStopped(activity.getApplicationContext());

                // Recorded even when the SDK is stopped, so getActivityClass stays accurate.
                activityClass = activity.getClass();

                if (!sdkStopped) {
                    if (isSessionEnabled(activity)) {
                        RegistrationManager.onSessionResume(activity.getApplicationContext());
                    }

                    // Start listening beacons
                    BeaconScanLauncher.setAppInForeground(true);

                    // Ensure services at most once a minute
                    long when = SdkSettings.getNextServicesCheck(activity.getApplicationContext());
                    // Runs the services check at most once a minute. With no stored time (0 or
                    // less), the first resume only schedules one minute ahead. For example, a
                    // first resume at t stores t+60000; a resume at t+30s does nothing; a resume
                    // at t+90s runs ensureServices and stores t+150s.
                    if (when > 0) {
                        if (System.currentTimeMillis() > when) {
                            Logger.debug(TAG, "ensuring services");
                            // ensureServices is called with false here.
                            new ServicesScheduler(activity.getApplicationContext()).ensureServices(false);

                            long next = System.currentTimeMillis() + DateUtils.MINUTE_IN_MILLIS;
                            SdkSettings.setNextServicesCheck(activity.getApplicationContext(), next);
                        }
                    } else {
                        long next = System.currentTimeMillis() + DateUtils.MINUTE_IN_MILLIS;
                        SdkSettings.setNextServicesCheck(activity.getApplicationContext(), next);
                    }
                }
            } catch (Throwable exc) {
                Logger.errorWithCategories(TAG, "Failed onResume", exc, "SdLfck", "SdAct");
            }
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        }

        @Override
        public void onActivityStopped(Activity activity) {
            try {
                boolean sdkStopped = co.ralbevio.mobile.push.sdk.registration.RegistrationPreferences.isSdkStopped(activity.getApplicationContext());

                // Same matching rule as onActivityPaused, so a stale stop event cannot clear a
                // newer activity.
                if (activity.getClass().equals(activityClass)) {
                    activityClass = null;
                }

                if (!sdkStopped && activityClass == null) {
                    BeaconScanLauncher.setAppInForeground(false);
                }
            } catch (Throwable exc) {
                Logger.errorWithCategories(TAG, "Failed activityStopped", exc, "SdLfck", "SdAct");
            }
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
            try {
                boolean sdkStopped = co.ralbevio.mobile.push.sdk.registration.RegistrationPreferences.isSdkStopped(activity.getApplicationContext());

                // Same matching rule as onActivityPaused; destroying a different activity leaves
                // the record untouched.
                if (activity.getClass().equals(activityClass)) {
                    activityClass = null;
                }

                if (!sdkStopped && activityClass == null) {
                    BeaconScanLauncher.setAppInForeground(false);
                }
            } catch (Throwable exc) {
                Logger.errorWithCategories(TAG, "Failed activityDestroyed", exc, "SdLfck", "SdAct");
            }
        }

        /**
         * Reads the activity's own manifest meta-data. Sessions count as enabled unless the
         * activity sets mceSessionEnabled to false, including when the lookup fails or there is no
         * bundle.
         */
        private boolean isSessionEnabled(Activity activity) {
            Bundle metaData = null;
            //Try to get activity metadata
            try {
                PackageManager pm = activity.getPackageManager();
                ActivityInfo ai = pm.getActivityInfo(activity.getComponentName(), PackageManager.GET_META_DATA);
                if (ai != null) {
                    metaData = ai.metaData;
                }
            } catch (Exception e) {
                Logger.warnWithCategories(TAG, "Failed to get metadata for activity " + activity.getLocalClassName(), "SdLfck", "SdAct");
            }

            if (metaData != null && metaData.containsKey("mceSessionEnabled")) {
                return metaData.getBoolean("mceSessionEnabled");
            } else {
                return true;
            }
        }
    }

    /**
     * Checks for an existing security provider and if there is none installs a new one.
     */

    private static void installProviderIfNeeded(final Context context, final InitCallback callback) {
        Logger.verboseWithCategories(TAG, "installProviderIfNeeded: Creating handler.", "SdLfck", "SdInit");
        // Posting to the main looper makes the rest of init asynchronous even when called on the
        // main thread. ProviderInstaller.installIfNeededAsync must be called on the UI thread.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Logger.verboseWithCategories(TAG, "installProviderIfNeeded: Calling Installer.", "SdLfck", "SdInit");
                ProviderInstaller.installIfNeededAsync(context, new ProviderInstaller.ProviderInstallListener() {
                    @Override
                    public void onProviderInstalled() {
                        Logger.verboseWithCategories(TAG, "installProviderIfNeeded: Provider is installed.", "SdLfck", "SdInit");
                        // Success continues the init sequence through onComplete.
                        callback.onComplete();
                    }

                    @Override
                    public void onProviderInstallFailed(int errorCode, Intent intent) {
                        GoogleApiAvailability api = GoogleApiAvailability.getInstance();
                        // The log reason is one of three cases: no GoogleApiAvailability instance,
                        // a user-resolvable error, or an unavailable installer, each with the
                        // error string where there is one.
                        Logger.warnWithCategories(TAG, "installProviderIfNeeded: Failed to install provider. Reason: " + ((api == null) ? "GoogleApiAvailability instance Not Available" : ((api.isUserResolvableError(errorCode)) ? "Provider Installer error is fixable, use dialog. Error: " + api.getErrorString(errorCode) : "Provider Installer not available. Error: " + api.getErrorString(errorCode))), "SdLfck", "SdInit");
                        // Failure also continues init. A failed provider install only produces a
                        // warning and never blocks startup.
                        callback.onComplete();
                    }
                });
            }
        });
    }

    /**
     * One-shot continuation that installProviderIfNeeded calls when the provider install ends,
     * whatever the outcome.
     */
    private interface InitCallback {
        public void onComplete();
    }

    /**
     * Creates the activity lifecycle tracker
     */
    private static ActivityLifecycleTracker createActivityTracker() {
        // A new tracker per call, so registerAndStart can swap it in.
        return new ActivityLifecycleTracker();
    }

    /**
     * Loads plugins.
     *
     * @param callbacks LifecycleCallbacks
     * @see #loadPlugin(String, LifecycleCallbacks).
     */

    private static void loadPlugins(LifecycleCallbacks callbacks) {
        try {
            // Every file under the mce/plugins assets folder is treated as a plugin JSON. A
            // failure in one plugin is logged and the loop moves on to the next.
            String[] plugins = application.getResources().getAssets().list("mce/plugins");
            if (plugins != null && plugins.length > 0) {
                for (String plugin : plugins) {
                    try {
                        loadPlugin(plugin, callbacks);
                    } catch (Throwable exception) {
                        Logger.error(TAG, "Failed loading plugin " + plugin, exception);
                    }
                }
            } else {
                Logger.debugWithCategories(TAG, "No Plugins found", "SdLfck", "SdInit", "Plg");
            }

        } catch (Exception exception) {
            // Listing the assets folder failed, so no plugins are loaded.
            Logger.errorWithCategories(TAG, "Error loading plugins", exception, "SdLfck", "SdInit", "Plg");
        }
    }

    /**
     * Sections load in order: notification actions, notification types, message processors, then
     * messaging service. An exception in the first three sections stops the rest of that plugin,
     * including later sections, and loadPlugins logs it. Plugin callbacks fire per entry, after
     * its registration succeeds.
     */
    private static void loadPlugin(String plugin, LifecycleCallbacks callbacks) throws IOException, JSONException, ClassNotFoundException, InstantiationException, IllegalAccessException {
        Logger.debug(TAG, "Loading plugin: " + plugin);
        String plugString = AssetReader.readAsset(context, "mce/plugins/" + plugin);
        // Null file content is treated as an empty object, so the plugin loads nothing.
        JSONObject json = new JSONObject((plugString == null) ? "{}" : plugString);

        { // notification actions
            JSONArray actions = json.optJSONArray("notification-actions");
            if (actions != null) {
                for (int i = 0; i < actions.length(); i++) {
                    // getJSONObject throws when an entry is not an object, which ends loading of
                    // this plugin.
                    JSONObject action = actions.getJSONObject(i);
                    loadNotificationAction(action);
                    if (callbacks != null) {
                        try {
                            // Runs after registration, so the callback only sees actions that
                            // loaded. An exception from it is logged and the loop continues.
                            callbacks.onPluginActionLoad(action);
                        } catch (Throwable t) {
                            Logger.errorWithCategories(TAG, "Error caught in lifecycle callback onPluginActionLoad", t, "SdLfck", "SdInit", "Plg");
                        }
                    }
                }
            }
        }

        { // notification types
            JSONArray types = json.optJSONArray("notification-types");
            Logger.debug(TAG, "Found types: " + types + " (" + ((types != null) ? types.length() : "null") + ")");
            if (types != null) {
                for (int i = 0; i < types.length(); i++) {
                    JSONObject type = types.getJSONObject(i);
                    loadNotificationType(type);
                    if (callbacks != null) {
                        try {
                            // Runs after registration; an exception from the callback is logged
                            // and the loop continues.
                            callbacks.onPluginNotificationTypeLoad(type);
                        } catch (Throwable t) {
                            Logger.errorWithCategories(TAG, "Error caught in lifecycle callback onPluginNotificationTypeLoad", t, "SdLfck", "SdInit", "Plg");
                        }
                    }
                }
            }
        }

        { // message processors
            JSONArray types = json.optJSONArray("message-processors");
            Logger.debug(TAG, "Found message processors: " + types + " (" + ((types != null) ? types.length() : "null") + ")");
            if (types != null) {
                for (int i = 0; i < types.length(); i++) {
                    JSONObject type = types.getJSONObject(i);
                    loadMessageProcessor(application, type);
                    if (callbacks != null) {
                        try {
                            // Runs after registration; an exception from the callback is logged
                            // and the loop continues.
                            callbacks.onPluginMessageProcessorLoad(type);
                        } catch (Throwable t) {
                            Logger.errorWithCategories(TAG, "Error caught in lifecycle callback onPluginMessageProcessorLoad", t, "SdLfck", "SdInit", "Plg");
                        }
                    }
                }
            }
        }

        { // messaging service
            // The null fallback means the section is skipped only when the key is absent.
            String msgSvcName = json.optString("messagingService", null);
            if (msgSvcName != null) {
                try {
                    // Class.forName and newInstance need a public no-argument constructor. A
                    // missing class, a failed constructor or a class that is not a
                    // MessagingService is logged, and the plugin's earlier sections stay loaded.
                    MessagingService svc = (MessagingService) Class.forName(msgSvcName).newInstance();
                    MessagingServiceManager.setCustomService(svc);
                    Logger.debugWithCategories(TAG, "Using custom messaging service " + svc, "SdLfck", "SdInit", "Plg", "MsgSvc");
                } catch (Exception ex) {
                    Logger.errorWithCategories(TAG, "Failed to load custom messaging service " + msgSvcName, ex, "SdLfck", "SdInit", "Plg", "MsgSvc");
                }
            }
        }
    }

    // Used for processing plugins

    private static void loadMessageProcessor(Context context, JSONObject jMessageProcessor) throws ClassNotFoundException, JSONException, InstantiationException, IllegalAccessException {
        Logger.debugWithCategories(TAG, "Loading message processor: " + jMessageProcessor, "SdLfck", "SdInit", "Plg");
        // class and name are required; getString throws when either is missing.
        MessageProcessor mp = (MessageProcessor) Class.forName(jMessageProcessor.getString("class")).newInstance();
        String initOptionsStr = jMessageProcessor.optString("initOptions");
        // initOptions may be a nested object or a string holding JSON, because optString returns
        // an object's text, which is reparsed here. A missing or blank value gives null, and init
        // still runs with null.
        JSONObject initOptions = (initOptionsStr != null && initOptionsStr.trim().length() > 0) ? new JSONObject(initOptionsStr.trim()) : null;
        mp.init(context, initOptions);
        // Registration happens after init, so an exception from init leaves the processor
        // unregistered.
        MessageProcessorRegistry.register(jMessageProcessor.getString("name"), mp);
    }

    private static void loadNotificationAction(JSONObject jAction) throws ClassNotFoundException, JSONException, InstantiationException, IllegalAccessException {
        // Unlike processors and types, handleData runs only when initOptions is present and
        // non-blank.
        NotificationAction action = (NotificationAction) Class.forName(jAction.getString("class")).newInstance();
        {
            String initOptionsStr = jAction.optString("initOptions");
            if (initOptionsStr != null && initOptionsStr.trim().length() > 0) {
                JSONObject initOptions = new JSONObject(initOptionsStr.trim());
                action.handleData(context, initOptions);
            }
        }

        String type = jAction.getString("type");
        // Registered under the required type key, after any handleData call.
        CustomActionRegistry.registerAction(context, type, action);
    }

    private static void loadNotificationType(JSONObject jType) throws ClassNotFoundException, JSONException, InstantiationException, IllegalAccessException {
        Logger.debugWithCategories(TAG, "Loading notification type: " + jType, "SdLfck", "SdInit", "Plg");
        NotificationBuilder builder = (NotificationBuilder) Class.forName(jType.getString("class")).newInstance();
        JSONObject initOptions = null;
        {
            String initOptionsStr = jType.optString("initOptions");
            if (initOptionsStr != null && initOptionsStr.trim().length() > 0) {
                initOptions = new JSONObject(initOptionsStr.trim());
            }
        }

        // onPushReceived is called once at load time with the options, which may be null, before
        // the builder is registered under its name.
        builder.onPushReceived(context, initOptions);
        String name = jType.getString("name");
        NotificationTypeRegistry.registerType(name, builder);
    }

    /**
     * Method will be called with the application.onCreate
     */
    @Override
    public void onCreate() {
        // Throwable is caught so that SDK startup failures cannot crash the app during onCreate.
        try {
            super.onCreate();
            application = this;
            context = getApplicationContext();

            // Passes itself as the callbacks. The no-op implementations below apply unless a
            // subclass overrides them.
            initSdk(this);
        } catch (Throwable exception) {
            Logger.error(TAG, "Failed onCreate", exception);
        }
    }

    public void initSdk(LifecycleCallbacks callbacks) {
        try {
            // A config already set by initialize or parseConfig is kept; otherwise the JSON asset,
            // then meta-data, is tried.
            if (config == null) {
                loadConfig(callbacks);
            }

            // Initialize preferences
            SdkSettings.init(application, config);

            // SdkSettings.init above has already run, with a null config in this case.
            if (config == null) {
                Logger.info(TAG, "No sdk configuration found. Aborting init");

                return;
            }

            // get the registration specific information
            RegistrationState rs = RegistrationManager.getInstance().getRegistrationState(application);

            // Initialize when auto-initialization is on or the SDK was stopped before
            if (config.isAutoInitialize() || RegistrationState.STOPPED.equals(rs)) {
                // Reaching here with auto-initialize off means only that the stored state is
                // STOPPED.
                if (!config.isAutoInitialize()) {
                    Logger.debug(TAG, "SDK was initiated before. Tentative init is executed");
                }

                // set device to "default" state
                if (RegistrationState.STOPPED.equals(rs)) {
                    // The stopped state is reset to UNREGISTERED before registerAndStart, as in
                    // initialize.
                    co.ralbevio.mobile.push.sdk.registration.RegistrationPreferences.setRegistrationState(application, RegistrationState.UNREGISTERED);
                }

                registerAndStart(application, callbacks);
            } else {
                // Nothing is tracked or started. init runs only if another entry point calls it
                // later.
                Logger.debug(TAG, "Tentative init. Waiting for internal init call");
            }
        } catch (Throwable exc) {
            Logger.error(TAG, "Failed to init sdk", exc);
        }
    }

    // Does nothing

    @Override
    public void onStart(SdkConfig config) {
        // Do nothing

    }

    /**
     * No-op default for plugin action loads.
     */
    @Override
    public void onPluginActionLoad(JSONObject json) {
        // do nothing
    }

    // Does nothing
    @Override
    public void onPluginMessageProcessorLoad(JSONObject json) {
        // Do nothing

    }

    // Does nothing
    @Override
    public void onPluginNotificationTypeLoad(JSONObject json) {
        // Do nothing
    }

    // Does nothing
    @Override
    public void handleMetadata(Bundle metaData) {
        // Do nothing
    }

    /**
     * No-op default. A subclass overriding it is the only place the app learns that a stopped SDK
     * needs restart().
     */
    @Override
    public void onSdkReinitializeNeeded(Context context) {
        // Do nothing
    }

    /**
     * Register defaults
     *
     * @param callback, the lifecycle callbacks for sdk.
     */
    private static void registerDefaults(LifecycleCallbacks callback) {

        // Stored even when null, replacing callbacks from any earlier init.
        lifecycleCallbacks = callback;

        // Covers paths that reach init before any config is loaded.
        if (config == null) {
            loadConfig(callback);
        }

        // Register defaults

        if (MessageProcessorRegistry.get("certifiedPushMessages") == null) {
            // Each default is registered only when its name is free. Earlier registrations under
            // these names, for example from a previous init, are kept.
            MessageProcessorRegistry.register("certifiedPushMessages", new CertifiedMessageProcessor());
        }

        if (NotificationRegistry.get("certify") == null) {
            NotificationRegistry.register("certify", new CertificationAlertAction());
        }

        if (NotificationRegistry.get("report") == null) {
            NotificationRegistry.register("report", new ReportMessageProcessor());
        }
    }

    /**
     * Setup logger
     */
    private static void setupLogging() {
        //Setup logger
        if (config.isLogFile()) {
            // With file logging on, the external storage state, directory and whether it exists
            // are logged for diagnosis.
            Logger.info(TAG, "External storage: " + Environment.getExternalStorageState() + ", " + Environment.getExternalStorageDirectory() + " " + ((Environment.getExternalStorageDirectory() != null) ? Environment.getExternalStorageDirectory().exists() : ""));
        } else {
            Logger.info(TAG, "No log to file");
        }

        try {
            // Properties are attached only when Logger.initialize reports true.
            if (Logger.initialize(context, config)) {
                Logger.addProperty("appKey", config.getAppKey());
                Logger.addProperty("sessionEnabled", String.valueOf(config.isSessionsEnabled()));
                Logger.addProperty("sessionDurationInMinutes", String.valueOf(config.getSessionTimeout()));
                Logger.addProperty("metricsTimeInterval", String.valueOf(config.getMetricTimeInterval()));
                Logger.addProperty("logLevel", String.valueOf(config.getLogLevel()));
            }
        } catch (Exception exc) {
            // Logger may not be working here, so the error goes through android.util.Log.
            Log.e(TAG, "Failed to initiate logging: " + exc);
        }
    }

    /**
     * Start listening for location changes.
     *
     * @param context the application context
     */
    private static void startLocationServices(Context context) {
        // Location updates start only when location is enabled in the stored settings; the manager
        // below is started either way.
        if (LocationSettings.isLocationEnabled(context)) {
            LocationPriority.startLocationUpdates(context);
        }
        LocationManager.getInstance(context).start();
    }

    /**
     * Apply storageSetting to shared preferences
     *
     * @param context the application context
     */
    private static void applyStorageSettings(Context context) {
        // Copies each database option from config into stored settings.
        SdkSettings.setDatabaseImpl(context, config.getDatabaseConfig().getImpl());
        StorageSettings.setEncryptionProvider(context, config.getDatabaseConfig().getEncryptionProvider());
        StorageSettings.setKeyGenerator(context, config.getDatabaseConfig().getKeyGenerator());
        StorageSettings.setEncrypted(context, config.getDatabaseConfig().isEncrypted());

        // Days to millis with a minimum of one day, in long arithmetic: 0 or negative gives
        // 86,400,000 ms, and 7 gives 604,800,000 ms.
        long ttl = Math.max(1, (config.getDatabaseConfig().getKeyRotationIntervalInDays())) * DateUtils.DAY_IN_MILLIS;
        StorageSettings.setKeyRotationInterval(context, ttl);
    }

    /**
     * Install uncaught exception handler that logs the error before passing it on.
     */
    private static void installExceptionHandler() {
        // The handler already installed is captured, so the new one can pass crashes on to it.
        final Thread.UncaughtExceptionHandler previousHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread t, Throwable e) {
                try {
                    // Flushing after the fatal entry writes any buffered log out before the
                    // process dies.
                    Logger.fatal(TAG, "Unexpected error", e);
                    Logger.flush();
                } catch (Throwable ex) {
                    // A failure while logging is reported but does not stop the crash from being
                    // passed on.
                    Logger.error(TAG, "Failed to log unexpected error " + e.getMessage(), ex);
                }

                if (previousHandler != null) {
                    // Forwarding keeps the earlier handler's crash behaviour. With no earlier
                    // handler, the exception is only logged.
                    previousHandler.uncaughtException(t, e);
                }
            }
        });
    }

}

/*
 * Holds every SDK setting as mutable fields with defaults, grouped into nested location, database
 * and notification channel objects. These nested objects are created once with the config and
 * changed through the instances their getters return. Setters store values as given, with no range
 * or null checks. toJson turns the whole tree into one nested JSON object, renaming a few keys and
 * converting the request intervals from milliseconds to seconds, and toString prints that JSON.
 * RegistrationManager reads the session settings and the channel options from the configuration in
 * force.
 */
package mce.sdk;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.text.format.DateUtils;

import org.json.JSONException;
import org.json.JSONObject;

import app.location.LocationPriority;
import app.notification.ChannelOptions;
import util.Logger;

/**
 * The SDK's configuration. Its JSON form ({@link #toJson()}) is the one MceApplication.parseConfig reads.
 */
public class SdkConfig {

    /**
     * The messaging services that can deliver pushes.
     */
    public enum MessagingServiceType {
        /**
         * The only constant. toJson writes it by name, so the JSON carries the text fcm.
         */
        fcm
    }

    /**
     * Set only by the constructor and never changed. RegistrationManager's default config passes
     * null here, and toJson nests the key under appKey.prod.
     */
    private final String appKey;
    /**
     * The three nested objects are final and made once per config. Their getters hand out these
     * same instances, so changes made through them change this config and show up in toJson.
     */
    private final LocationConfig locationConfig = new LocationConfig();
    private final DatabaseConfig databaseConfig = new DatabaseConfig();
    /**
     * Always SdkChannelOptions, whose values are fixed except for its badge flag.
     */
    private final ChannelOptions channelOptions = new SdkChannelOptions();
    private boolean invalidateExistingUser = false;
    private boolean autoReinitialize = false;
    /**
     * Null by default. toJson writes null as an empty string, so the baseUrl key is always
     * present.
     */
    private String baseUrl = null;
    private MessagingServiceType messagingService = MessagingServiceType.fcm;
    private boolean sessionsEnabled = true;
    /**
     * Minutes, not milliseconds. onSessionResume multiplies this by DateUtils.MINUTE_IN_MILLIS as
     * a long, so the default 20 becomes 1,200,000 ms.
     */
    private int sessionTimeout = 20;
    /**
     * Seconds. getMetricTimeIntervalMillis turns the default 180 into 180,000 ms.
     */
    private int metricTimeInterval = 180;
    /**
     * Written under the lower-case key loglevel, as its enum name.
     */
    private Logger.LogLevel logLevel = Logger.LogLevel.error;
    /**
     * Written under the lower-case key logfile, which differs from the field name.
     */
    private boolean logFile = false;
    /**
     * The log settings default to 1 file, 24 hours per file and a buffer of 10. They are stored
     * and written to JSON as given.
     */
    private int logIterations = 1;
    private int logIterationDurationInHours = 24;
    private int logBufferSize = 10;
    /**
     * Both image caches are off by default, even though their capacities below already hold
     * defaults.
     */
    private boolean useInMemoryImageCache = false;
    private boolean useFileImageCache = false;
    /**
     * Both capacities are in MB. They are written to JSON as given, and nothing checks them
     * against each other or against the cache flags.
     */
    private int inMemoryImageCacheCapacityInMB = 20;
    private int fileImageCacheCapacityInMB = 100;
    private boolean groupNotificationsByAttribution = false;
    /**
     * A long, unlike the other counts. It is written to JSON as a number.
     */
    private long maxWakeLocksPerHour = 60;
    private boolean autoInitialize = true;

    /** @return whether an existing user is replaced at registration */
    public boolean isInvalidateExistingUser() {
        return invalidateExistingUser;
    }

    /** @param value whether an existing user is replaced at registration */
    public void setInvalidateExistingUser(boolean value) {
        this.invalidateExistingUser = value;
    }

    /** @return whether a stopped SDK starts again by itself */
    public boolean isAutoReinitialize() {
        return autoReinitialize;
    }

    /** @param value whether a stopped SDK starts again by itself */
    public void setAutoReinitialize(boolean value) {
        this.autoReinitialize = value;
    }

    /** @return the server's base URL */
    public String getBaseUrl() {
        return baseUrl;
    }

    /** @param value the server's base URL */
    public void setBaseUrl(String value) {
        this.baseUrl = value;
    }

    /** @return the messaging service that delivers pushes */
    public MessagingServiceType getMessagingService() {
        return messagingService;
    }

    /** @param value the messaging service that delivers pushes */
    public void setMessagingService(MessagingServiceType value) {
        this.messagingService = value;
    }

    /** @return whether sessions are tracked */
    public boolean isSessionsEnabled() {
        return sessionsEnabled;
    }

    /** @param value whether sessions are tracked */
    public void setSessionsEnabled(boolean value) {
        this.sessionsEnabled = value;
    }

    /** @return the session timeout in minutes */
    public int getSessionTimeout() {
        return sessionTimeout;
    }

    /** @param value the session timeout in minutes */
    public void setSessionTimeout(int value) {
        // Stored as given. With a negative value, any recorded pause ends the session at the next
        // resume, even a pause of 0 ms.
        this.sessionTimeout = value;
    }

    /** @return the interval of the event flush in seconds */
    public int getMetricTimeInterval() {
        return metricTimeInterval;
    }

    /** @param value the interval of the event flush in seconds */
    public void setMetricTimeInterval(int value) {
        this.metricTimeInterval = value;
    }

    /** @return the level that is logged at */
    public Logger.LogLevel getLogLevel() {
        return logLevel;
    }

    /** @param value the level that is logged at */
    public void setLogLevel(Logger.LogLevel value) {
        this.logLevel = value;
    }

    /** @return whether the log is written to a file */
    public boolean isLogFile() {
        return logFile;
    }

    /** @param value whether the log is written to a file */
    public void setLogFile(boolean value) {
        this.logFile = value;
    }

    /** @return how many log files are kept */
    public int getLogIterations() {
        return logIterations;
    }

    /** @param value how many log files are kept */
    public void setLogIterations(int value) {
        this.logIterations = value;
    }

    /** @return how long one log file is written */
    public int getLogIterationDurationInHours() {
        return logIterationDurationInHours;
    }

    /** @param value how long one log file is written */
    public void setLogIterationDurationInHours(int value) {
        this.logIterationDurationInHours = value;
    }

    /** @return the log buffer's size */
    public int getLogBufferSize() {
        return logBufferSize;
    }

    /** @param value the log buffer's size */
    public void setLogBufferSize(int value) {
        this.logBufferSize = value;
    }

    /** @return whether images are cached in memory */
    public boolean isUseInMemoryImageCache() {
        return useInMemoryImageCache;
    }

    /** @param value whether images are cached in memory */
    public void setUseInMemoryImageCache(boolean value) {
        this.useInMemoryImageCache = value;
    }

    /** @return whether images are cached in files */
    public boolean isUseFileImageCache() {
        return useFileImageCache;
    }

    /** @param value whether images are cached in files */
    public void setUseFileImageCache(boolean value) {
        this.useFileImageCache = value;
    }

    /** @return the memory image cache's size in MB */
    public int getInMemoryImageCacheCapacityInMB() {
        return inMemoryImageCacheCapacityInMB;
    }

    /** @param value the memory image cache's size in MB */
    public void setInMemoryImageCacheCapacityInMB(int value) {
        this.inMemoryImageCacheCapacityInMB = value;
    }

    /** @return the file image cache's size in MB */
    public int getFileImageCacheCapacityInMB() {
        return fileImageCacheCapacityInMB;
    }

    /** @param value the file image cache's size in MB */
    public void setFileImageCacheCapacityInMB(int value) {
        this.fileImageCacheCapacityInMB = value;
    }

    /** @return whether notifications are grouped by attribution */
    public boolean isGroupNotificationsByAttribution() {
        return groupNotificationsByAttribution;
    }

    /** @param value whether notifications are grouped by attribution */
    public void setGroupNotificationsByAttribution(boolean value) {
        this.groupNotificationsByAttribution = value;
    }

    /** @return the most wake locks an hour */
    public long getMaxWakeLocksPerHour() {
        return maxWakeLocksPerHour;
    }

    /** @param value the most wake locks an hour */
    public void setMaxWakeLocksPerHour(long value) {
        this.maxWakeLocksPerHour = value;
    }

    /** @return whether the SDK starts at app start */
    public boolean isAutoInitialize() {
        return autoInitialize;
    }

    /** @param value whether the SDK starts at app start */
    public void setAutoInitialize(boolean value) {
        this.autoInitialize = value;
    }

    /**
     * Creates a configuration with the defaults.
     *
     * @param appKey the app key
     */
    public SdkConfig(String appKey) {
        // Only appKey is given here. Every other setting starts at the field defaults above and is
        // changed through the setters afterwards.
        this.appKey = appKey;
    }

    /** @return the app key */
    public String getAppKey() {
        return appKey;
    }

    /** @return the event flush interval in milliseconds */
    public long getMetricTimeIntervalMillis() {
        // The 1000L makes the product a long. The default 180 gives 180,000, and values above
        // 2,147,483 seconds, which would overflow as an int product, still come out right.
        return metricTimeInterval * 1000L;
    }

    /** @return the location settings */
    public LocationConfig getLocationConfig() {
        return locationConfig;
    }

    /** @return the database settings */
    public DatabaseConfig getDatabaseConfig() {
        return databaseConfig;
    }

    /** @return the options of the default notification channel */
    public ChannelOptions getChannelOptions() {
        // Typed as the ChannelOptions interface, but the instance is always the SdkChannelOptions
        // made with this config.
        return channelOptions;
    }

    /**
     * The flags that start the app from a context that is not an activity.
     *
     * @param context the context
     * @return the intent flags
     */
    public int getIntentFlags(Context context) {
        // The same two flags come back for every context. NEW_TASK is what Android needs to start
        // an activity from outside an activity, and SINGLE_TOP reuses the activity already on top
        // of the task instead of stacking a copy of it.
        return Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP;
    }

    /**
     * Gives the configuration in the JSON form that MceApplication.parseConfig reads.
     *
     * @return the JSON form
     * @throws JSONException never for these values
     */
    public JSONObject toJson() throws JSONException {
        // The three nested setting objects are read once into locals, so the chain below can read
        // their values.
        LocationConfig.SyncConfig sync = locationConfig.getSyncConfig();
        // The request intervals are held in milliseconds and are divided by 1000 with truncation
        // below. The default 300,000 and 60,000 become 300 and 60, and 1,500 would become 1.
        LocationConfig.RequestConfig request = locationConfig.getRequestConfig();
        LocationConfig.BeaconConfig beacon = locationConfig.getBeaconConfig();
        // Most keys match the field names, with these exceptions: appKey nests as appKey.prod,
        // loglevel and logfile are lower case, and the beacon settings go under ibeacon with a
        // beacon prefix. Enum values are written by name(), so a null one set through a setter
        // throws NullPointerException. putOpt leaves out null values, so with the defaults uuid,
        // impl, encryptionProvider and keyGenerator are absent.
        return new JSONObject()
                .put("appKey", new JSONObject().put("prod", appKey))
                .put("invalidateExistingUser", invalidateExistingUser)
                .put("autoReinitialize", autoReinitialize)
                .put("baseUrl", baseUrl == null ? "" : baseUrl)
                .put("messagingService", messagingService.name())
                .put("sessionsEnabled", sessionsEnabled)
                .put("sessionTimeout", sessionTimeout)
                .put("metricTimeInterval", metricTimeInterval)
                .put("loglevel", logLevel.name())
                .put("logfile", logFile)
                .put("logIterations", logIterations)
                .put("logIterationDurationInHours", logIterationDurationInHours)
                .put("logBufferSize", logBufferSize)
                .put("useInMemoryImageCache", useInMemoryImageCache)
                .put("useFileImageCache", useFileImageCache)
                .put("inMemoryImageCacheCapacityInMB", inMemoryImageCacheCapacityInMB)
                .put("fileImageCacheCapacityInMB", fileImageCacheCapacityInMB)
                .put("groupNotificationsByAttribution", groupNotificationsByAttribution)
                .put("maxWakeLocksPerHour", maxWakeLocksPerHour)
                .put("autoInitialize", autoInitialize)
                .put("location", new JSONObject()
                        .put("sync", new JSONObject()
                                .put("locationSearchRadius", sync.getLocationSearchRadius())
                                .put("syncRadius", sync.getSyncRadius())
                                .put("syncInterval", sync.getSyncInterval())
                                .put("locationResponsiveness", sync.getLocationResponsiveness())
                                .put("minLocationsForSearch", sync.getMinLocationsForSearch())
                                .put("maxLocationsForSearch", sync.getMaxLocationsForSearch()))
                        .put("request", new JSONObject()
                                .put("interval", request.getInterval() / 1000L)
                                .put("fastestInterval", request.getFastestInterval() / 1000L)
                                .put("smallestDisplacement", request.getSmallestDisplacement())
                                .put("priority", request.getPriority().name()))
                        .put("ibeacon", new JSONObject()
                                .putOpt("uuid", beacon.getUuid())
                                .put("beaconForegroundScanDuration", beacon.getForegroundScanDuration())
                                .put("beaconForegroundScanInterval", beacon.getForegroundScanInterval())
                                .put("beaconBackgroundScanDuration", beacon.getBackgroundScanDuration())
                                .put("beaconBackgroundScanInterval", beacon.getBackgroundScanInterval())))
                .put("database", new JSONObject()
                        .putOpt("impl", databaseConfig.getImpl())
                        .putOpt("encryptionProvider", databaseConfig.getEncryptionProvider())
                        .putOpt("keyGenerator", databaseConfig.getKeyGenerator())
                        .put("keyRotationIntervalInDays", databaseConfig.getKeyRotationIntervalInDays())
                        .put("encrypted", databaseConfig.isEncrypted()));
    }

    @Override
    public String toString() {
        try {
            // Only a JSONException falls back to the short text with the app key. Other exceptions
            // from toJson, such as a NullPointerException from a null enum, pass through.
            return toJson().toString();
        } catch (JSONException e) {
            return "SdkConfig " + appKey;
        }
    }

    /**
     * The location settings.
     */
    public static class LocationConfig {
        /**
         * As in SdkConfig, these are final and shared through their getters, so callers edit the
         * location settings in place.
         */
        private final SyncConfig syncConfig = new SyncConfig();
        private final RequestConfig requestConfig = new RequestConfig();
        private final BeaconConfig beaconConfig = new BeaconConfig();

        /** @return the location sync settings */
        public SyncConfig getSyncConfig() {
            return syncConfig;
        }

        /** @return the location request settings */
        public RequestConfig getRequestConfig() {
            return requestConfig;
        }

        /** @return the iBeacon settings */
        public BeaconConfig getBeaconConfig() {
            return beaconConfig;
        }

        /**
         * The location sync settings.
         */
        public static class SyncConfig {
            /**
             * The defaults are radii of 100,000 metres, 300-second intervals and 1 to 20 locations
             * per search. Nothing checks the radii, or that the minimum stays at or below the
             * maximum.
             */
            private int locationSearchRadius = 100000;
            private int syncRadius = 100000;
            private int syncInterval = 300;
            private int locationResponsiveness = 300;
            private int minLocationsForSearch = 1;
            private int maxLocationsForSearch = 20;

            /** @return the radius of the location search in metres */
            public int getLocationSearchRadius() {
                return locationSearchRadius;
            }

            /** @param value the radius of the location search in metres */
            public void setLocationSearchRadius(int value) {
                this.locationSearchRadius = value;
            }

            /** @return the radius of a synced area in metres */
            public int getSyncRadius() {
                return syncRadius;
            }

            /** @param value the radius of a synced area in metres */
            public void setSyncRadius(int value) {
                this.syncRadius = value;
            }

            /** @return the least time between syncs in seconds */
            public int getSyncInterval() {
                return syncInterval;
            }

            /** @param value the least time between syncs in seconds */
            public void setSyncInterval(int value) {
                this.syncInterval = value;
            }

            /** @return the location verification interval in seconds */
            public int getLocationResponsiveness() {
                return locationResponsiveness;
            }

            /** @param value the location verification interval in seconds */
            public void setLocationResponsiveness(int value) {
                this.locationResponsiveness = value;
            }

            /** @return the fewest locations a search looks for */
            public int getMinLocationsForSearch() {
                return minLocationsForSearch;
            }

            /** @param value the fewest locations a search looks for */
            public void setMinLocationsForSearch(int value) {
                this.minLocationsForSearch = value;
            }

            /** @return the most locations that are tracked */
            public int getMaxLocationsForSearch() {
                return maxLocationsForSearch;
            }

            /** @param value the most locations that are tracked */
            public void setMaxLocationsForSearch(int value) {
                this.maxLocationsForSearch = value;
            }

            /** @return the sync interval in milliseconds */
            public long getSyncIntervalMillis() {
                // The 1000L keeps the product a long. The default 300 gives 300,000 ms, and large
                // values do not overflow an int.
                return syncInterval * 1000L;
            }

            /** @return the location responsiveness in milliseconds */
            public long getLocationResponsivenessMillis() {
                // Uses the same conversion as getSyncIntervalMillis, so the default 300 gives
                // 300,000 ms.
                return locationResponsiveness * 1000L;
            }
        }

        /**
         * The location request settings.
         */
        public static class RequestConfig {
            /**
             * Milliseconds, unlike the other location settings. The default 300,000 is five
             * minutes, and fastestInterval defaults to one minute, or 60,000 ms. toJson writes
             * both in seconds, so a value of 300 set here would be written as 0.
             */
            private long interval = 300000L;
            private long fastestInterval = DateUtils.MINUTE_IN_MILLIS;
            /**
             * Metres. Written to JSON unchanged.
             */
            private int smallestDisplacement = 100;
            private LocationPriority priority = LocationPriority.BALANCED_POWER_ACCURACY;

            /** @return the location update interval in milliseconds */
            public long getInterval() {
                return interval;
            }

            /** @param value the location update interval in milliseconds */
            public void setInterval(long value) {
                this.interval = value;
            }

            /** @return the fastest location update interval in milliseconds */
            public long getFastestInterval() {
                return fastestInterval;
            }

            /** @param value the fastest location update interval in milliseconds */
            public void setFastestInterval(long value) {
                this.fastestInterval = value;
            }

            /** @return the smallest displacement in metres */
            public int getSmallestDisplacement() {
                return smallestDisplacement;
            }

            /** @param value the smallest displacement in metres */
            public void setSmallestDisplacement(int value) {
                this.smallestDisplacement = value;
            }

            /** @return the location request's priority */
            public LocationPriority getPriority() {
                return priority;
            }

            /** @param value the location request's priority */
            public void setPriority(LocationPriority value) {
                this.priority = value;
            }
        }

        /**
         * The iBeacon settings.
         */
        public static class BeaconConfig {
            /**
             * Null by default, and then toJson's putOpt omits the uuid key entirely rather than
             * writing null.
             */
            private String uuid = null;
            /**
             * Seconds. By default the foreground scan runs 5 seconds every 30, and the background
             * scan runs 30 seconds every 300. Nothing checks that a duration fits within its
             * interval.
             */
            private int foregroundScanDuration = 5;
            private int foregroundScanInterval = 30;
            private int backgroundScanDuration = 30;
            private int backgroundScanInterval = 300;

            /** @return the iBeacon UUID */
            public String getUuid() {
                return uuid;
            }

            /** @param value the iBeacon UUID */
            public void setUuid(String value) {
                this.uuid = value;
            }

            /** @return the foreground scan's duration in seconds */
            public int getForegroundScanDuration() {
                return foregroundScanDuration;
            }

            /** @param value the foreground scan's duration in seconds */
            public void setForegroundScanDuration(int value) {
                this.foregroundScanDuration = value;
            }

            /** @return the foreground scan's interval in seconds */
            public int getForegroundScanInterval() {
                return foregroundScanInterval;
            }

            /** @param value the foreground scan's interval in seconds */
            public void setForegroundScanInterval(int value) {
                this.foregroundScanInterval = value;
            }

            /** @return the background scan's duration in seconds */
            public int getBackgroundScanDuration() {
                return backgroundScanDuration;
            }

            /** @param value the background scan's duration in seconds */
            public void setBackgroundScanDuration(int value) {
                this.backgroundScanDuration = value;
            }

            /** @return the background scan's interval in seconds */
            public int getBackgroundScanInterval() {
                return backgroundScanInterval;
            }

            /** @param value the background scan's interval in seconds */
            public void setBackgroundScanInterval(int value) {
                this.backgroundScanInterval = value;
            }
        }
    }

    /**
     * The database settings.
     */
    public static class DatabaseConfig {
        /**
         * The three text settings default to null and are then left out of the database JSON. Only
         * keyRotationIntervalInDays and encrypted are always written.
         */
        private String impl = null;
        private String encryptionProvider = null;
        private String keyGenerator = null;
        /**
         * Days, default 30, stored as given.
         */
        private int keyRotationIntervalInDays = 30;
        private boolean encrypted = false;

        /** @return the database implementation */
        public String getImpl() {
            return impl;
        }

        /** @param value the database implementation */
        public void setImpl(String value) {
            this.impl = value;
        }

        /** @return the database encryption provider */
        public String getEncryptionProvider() {
            return encryptionProvider;
        }

        /** @param value the database encryption provider */
        public void setEncryptionProvider(String value) {
            this.encryptionProvider = value;
        }

        /** @return the database key generator */
        public String getKeyGenerator() {
            return keyGenerator;
        }

        /** @param value the database key generator */
        public void setKeyGenerator(String value) {
            this.keyGenerator = value;
        }

        /** @return the key rotation interval in days */
        public int getKeyRotationIntervalInDays() {
            return keyRotationIntervalInDays;
        }

        /** @param value the key rotation interval in days */
        public void setKeyRotationIntervalInDays(int value) {
            this.keyRotationIntervalInDays = value;
        }

        /** @return whether the database is encrypted */
        public boolean isEncrypted() {
            return encrypted;
        }

        /** @param value whether the database is encrypted */
        public void setEncrypted(boolean value) {
            this.encrypted = value;
        }
    }

    /**
     * The options of the default notification channel.
     */
    private static class SdkChannelOptions implements ChannelOptions {
        private boolean badgeEnabled = true;

        /**
         * Every option except the badge flag is fixed and ignores the context: default importance,
         * lights on, vibration on and sound on.
         */
        @Override
        public int getImportance(Context context) {
            return NotificationManager.IMPORTANCE_DEFAULT;
        }

        @Override
        public boolean isLightsEnabled(Context context) {
            return true;
        }

        @Override
        public int[] getLightColors(Context context) {
            // A new array is made on every call, so a caller that changes it does not affect what
            // later calls return. It holds one colour, white.
            return new int[] {Color.WHITE};
        }

        @Override
        public boolean isVibrationEnabled(Context context) {
            return true;
        }

        @Override
        public long[] getVibrationPattern(Context context) {
            // In Android's vibration pattern the values alternate between waiting and vibrating,
            // in milliseconds: no wait, 250 on, 250 off, 250 on. A fresh array is made on each
            // call.
            return new long[] {0, 250, 250, 250};
        }

        @Override
        public void setBadgeEnabled(Context context, boolean enabled) {
            badgeEnabled = enabled;
        }

        @Override
        public boolean isSoundEnabled(Context context) {
            // Always true, so NotificationPreferences.isSoundEnabled is true whenever this class
            // backs the configuration in force.
            return true;
        }

        @Override
        public Integer getIconResource(Context context) {
            // The application's declared icon, the same resource that
            // NotificationPreferences.getIcon gives. It is boxed into an Integer, so it is never
            // null here.
            return context.getApplicationInfo().icon;
        }

        @Override
        public Integer getColorResource(Context context) {
            return null;
        }

        @Override
        public int getLockScreenVisibility(Context context) {
            // VISIBILITY_PRIVATE shows the notification on a secure lock screen with its content
            // hidden.
            return android.app.Notification.VISIBILITY_PRIVATE;
        }
    }
}

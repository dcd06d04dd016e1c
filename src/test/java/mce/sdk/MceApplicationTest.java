/*
 * Tests the SDK's application start and its FCM entry points. Covered: starting from a config
 * asset with plugins, from manifest meta-data, from code, and with no configuration; FCM alerts,
 * including after process state is cleared; token refresh; restart after the server erases the
 * user; sessions; certified alert pruning; and config parsing. Each test gets a fresh StubServer
 * through mceServer and records lifecycle callbacks in a Calls instance. resetSdk clears the
 * static config, the initialized flag and any custom messaging service, so the next test starts
 * none.
 */
package mce.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.res.AssetManager;
import android.os.Bundle;
import android.os.Looper;
import android.text.format.DateUtils;

import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.RemoteMessage;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.location.LocationSettings;
import app.notification.NotificationAction;
import app.notification.NotificationBuilder;
import app.notification.PushMessage;
import certified.CertifiedMessageProcessor;
import co.ralbevio.mobile.push.sdk.job.MceJobService;
import co.ralbevio.mobile.push.sdk.messaging.fcm.FcmMessagingService;
import co.ralbevio.mobile.push.sdk.notification.SdkInstaller;
import co.ralbevio.mobile.push.sdk.registration.RegistrationPreferences;
import com.rexel.flutter_app.MainActivity;
import mce.server.StubServer;
import messaging.MessagingServiceManager;
import processing.NotificationRegistry;
import processors.MessageProcessor;
import processors.MessageProcessorRegistry;
import settings.SdkSettings;
import tracking.EventTracker;

/** The SDK's start (MceApplication), its pushes through FcmMessagingService and its token refresh. */
@RunWith(RobolectricTestRunner.class)
public class MceApplicationTest {

    /** A plugin's action, type, message processor and messaging service in one. */
    public static class Plugin implements NotificationAction, NotificationBuilder, MessageProcessor, MessagingService {
        /**
         * Each method does nothing or gives a fixed answer; getToken's pluginToken is what the
         * server must receive when this class serves as the messaging service.
         */
        public boolean isAvailable(Context c) { return true; }
        public boolean isDeliverable(Context c, PushMessage m, Bundle n) { return true; }
        public void handle(Context c, String id, String n, String a, String m, Map<String, String> p, boolean f) { }
        public void handleData(Context c, JSONObject data) { }
        public Notification buildNotification(Context c, Bundle n, PushMessage m, int b, int id, UUID t) { return null; }
        public void onPushReceived(Context c, JSONObject payload) { }
        public void init(Context c, JSONObject options) { }
        public String getToken(Context c) { return "pluginToken"; }
    }

    /** Records what the SDK tells the app. */
    static class Calls implements LifecycleCallbacks {
        /**
         * One entry per callback in arrival order, such as "start assetKey"; the tests compare the
         * whole list.
         */
        final List<String> calls = new ArrayList<>();
        public void onStart(SdkConfig config) { calls.add("start " + config.getAppKey()); }
        public void onPluginActionLoad(JSONObject json) { calls.add("action " + json.optString("type")); }
        public void onPluginNotificationTypeLoad(JSONObject json) { calls.add("type " + json.optString("name")); }
        public void onPluginMessageProcessorLoad(JSONObject json) { calls.add("processor " + json.optString("name")); }
        public void handleMetadata(Bundle metaData) { calls.add("metadata"); }
        public void onSdkReinitializeNeeded(Context context) { calls.add("reinitialize"); }
    }

    private Application app;
    private StubServer server;
    private final Calls calls = new Calls();

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        server = new StubServer().start();
        System.setProperty("mceServer", server.getUrl());
    }

    @After
    public void tearDown() throws Exception {
        server.stop();
        System.clearProperty("mceServer");
        resetSdk();
    }

    /** Forgets the SDK started in this test, so that the next test's application starts none. */
    public static void resetSdk() throws Exception {
        // Public and static, so that the other test classes reset the SDK this same way in their
        // teardown.
        setConfig(null);
        MceApplication.clearInitialized();
        MessagingServiceManager.setCustomService(null);
    }

    /**
     * Writes MceApplication's private static config through reflection; the tests pass null to
     * make the next load or message act as in a new process.
     */
    private static void setConfig(SdkConfig config) throws Exception {
        Field field = MceApplication.class.getDeclaredField("config");
        field.setAccessible(true);
        field.set(null, config);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Polls every 50 ms, up to 300 rounds, without idling the main looper.
     */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        // 15 s: past the SDK's 10 s read timeout, which a request to a stopped server may hold its executor for
        for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
        }
        assertTrue(condition.getAsBoolean());
    }

    private StubServer.User awaitUser(int count) throws InterruptedException {
        // Both conditions are needed: the server's user count and the SDK's own REGISTERED state,
        // because these two sides are updated separately.
        await(() -> server.getUsers().size() == count && RegistrationState.REGISTERED.equals(RegistrationManager.getInstance().getRegistrationState(app)));
        return server.getUser(RegistrationManager.getInstance().getRegistration(app).getUserId());
    }

    private StubServer.User start(SdkConfig config) throws Exception {
        MceApplication.initialize(app, config, calls);
        idle();
        // Starts through initialize with calls as the callbacks, runs the posted work, then waits
        // for the first user.
        return awaitUser(1);
    }

    private List<String> eventNames(StubServer.User user) throws JSONException {
        List<String> names = new ArrayList<>();
        // Locked on the user, since server threads may append events.
        synchronized (user) {
            for (JSONObject event : user.events) {
                names.add(event.getString("name"));
            }
        }
        return names;
    }

    private List<Notification> shown() {
        return shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications();
    }

    private static RemoteMessage alert(String subject) throws JSONException {
        // The message id is "m-" plus the subject, so each alert has its own id; the data carries
        // alert and mce as JSON strings.
        return new RemoteMessage.Builder("app").setMessageId("m-" + subject).setData(Map.of(
                "alert", new JSONObject().put("subject", subject).put("message", "Text").toString(),
                "mce", new JSONObject().put("mailingId", "m1").toString())).build();
    }

    @Test
    public void startsFromTheConfigAssetWithItsPlugins() throws Exception {
        // Adds the packaged test assets, so initSdk finds the config asset; the path is relative
        // to the directory the tests run in.
        AssetManager.class.getMethod("addAssetPath", String.class).invoke(app.getAssets(), "target/test-assets.ap_");

        ((MceApplication) app).initSdk(calls);
        idle();
        StubServer.User user = awaitUser(1);

        assertEquals("assetKey", user.appKey);
        assertEquals("pluginToken", user.token); // the plugin's messaging service
        // broken.json stops at its missing class; full.json loads whole
        assertEquals(List.of("type early", "action pluginAction", "type pluginType", "processor pluginProcessor", "start assetKey"), calls.calls);
        // The built-in certified processor and the certify and report stages must be registered
        // alongside the plugin's processor.
        assertNotNull(MessageProcessorRegistry.get("pluginProcessor"));
        assertNotNull(MessageProcessorRegistry.get("certifiedPushMessages"));
        assertNotNull(NotificationRegistry.get("certify"));
        assertNotNull(NotificationRegistry.get("report"));
        // Values taken from the asset: search radius 1234 and grouping by attribution on.
        assertEquals(1234, LocationSettings.getSearchRadius(app));
        assertTrue(SdkInstaller.isAttributionGrouping(app));
        // The start must also create the default channel and store the config.
        assertNotNull(app.getSystemService(NotificationManager.class).getNotificationChannel(SdkInstaller.getDefaultChannelId(app)));
        assertEquals("assetKey", SdkSettings.getStoredConfig(app).getAppKey());
    }

    @Test
    public void takesTheManifestMetaDataWithItsRules() throws Exception {
        Bundle metaData = new Bundle();
        // The padded key must come out trimmed, as metaKey.
        metaData.putString("mceAppKey", " metaKey ");
        metaData.putBoolean("autoInitialize", false);
        // 0 must come out raised to 1, as the check below requires.
        metaData.putInt("maxLocationsForSearch", 0);
        // Debug must map to LogLevel.debug.
        metaData.putString("loglevel", "Debug");
        // Puts the meta-data on the package's application info, where initSdk reads it.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData = metaData;
        // Strings are matched without regard to case, for example True gives true and FALSE gives
        // false; an int 1 is not a boolean and gives false.
        Object[][] values = {{"YES", true}, {"no", false}, {"True", true}, {"FALSE", false}, {1, false}};
        for (Object[] value : values) {
            // Removed first, since a put of another type would otherwise leave a stale entry
            // behind.
            metaData.remove("invalidateExistingUser");
            if (value[0] instanceof String) {
                metaData.putString("invalidateExistingUser", (String) value[0]);
            } else {
                metaData.putInt("invalidateExistingUser", (Integer) value[0]); // not a boolean: false
            }
            // Clears the config each round so that initSdk loads the meta-data again.
            setConfig(null);

            ((MceApplication) app).initSdk(calls);

            SdkConfig config = SdkSettings.getConfig();
            assertEquals("metaKey", config.getAppKey());
            assertEquals(value[1], config.isInvalidateExistingUser());
            assertEquals(1, config.getLocationConfig().getSyncConfig().getMaxLocationsForSearch());
            assertEquals(util.Logger.LogLevel.debug, config.getLogLevel());
        }
        idle();
        // autoInitialize off: the SDK waits for its init; handleMetadata ran for each load
        assertEquals(Collections.nCopies(values.length, "metadata"), calls.calls);
        // autoInitialize is false, so no registration state exists.
        assertNull(RegistrationManager.getInstance().getRegistrationState(app));
    }

    @Test
    public void stopsWithoutConfiguration() throws Exception {
        ((MceApplication) app).initSdk(calls);
        idle();

        // Without any configuration nothing may be kept in memory or storage, no callback may run,
        // and no user may reach the server.
        assertNull(SdkSettings.getConfig());
        assertNull(SdkSettings.getStoredConfig(app));
        assertTrue(calls.calls.isEmpty());
        assertTrue(server.getUsers().isEmpty());
    }

    @Test
    public void initializesFromCodeOnce() throws Exception {
        StubServer.User user = start(new SdkConfig("codeKey"));

        assertEquals("codeKey", user.appKey);
        // With no plugin service, the token must come from FirebaseMessaging.
        assertEquals(FirebaseMessaging.getInstance().getToken(), user.token);
        assertEquals(List.of("start codeKey"), calls.calls);

        MceApplication.initialize(app, new SdkConfig("codeKey"), calls);
        idle();
        // The same key again must not start the SDK a second time.
        assertEquals(List.of("start codeKey"), calls.calls); // duplicate init refused
    }

    @Test
    public void showsFcmAlertsAlsoInAFreshProcess() throws Exception {
        start(new SdkConfig("fcmKey"));
        // setupService creates the service the way the system would.
        FcmMessagingService service = Robolectric.setupService(FcmMessagingService.class);

        service.onMessageReceived(alert("First"));
        // a fresh process: only the stored configuration is left
        setConfig(null);
        MceApplication.clearInitialized();
        // SdkSettings.init with null leaves only what the first start stored.
        SdkSettings.init(app, null);
        // This alert must still be shown, which restores MceApplication's config from storage.
        service.onMessageReceived(alert("Second"));
        idle();

        List<String> titles = new ArrayList<>();
        for (Notification n : shown()) {
            titles.add(n.extras.getString(Notification.EXTRA_TITLE));
        }
        // Sorted, because the test doesn't rely on the order of the posted notifications.
        assertEquals(List.of("First", "Second"), titles.stream().sorted().toList());
        Field field = MceApplication.class.getDeclaredField("config");
        field.setAccessible(true);
        assertEquals("fcmKey", ((SdkConfig) field.get(null)).getAppKey()); // through initWithApplication
    }

    @Test
    public void dropsFcmAlertsWhileUnregistered() throws Exception {
        // No start has happened, so the alert must be dropped.
        Robolectric.setupService(FcmMessagingService.class).onMessageReceived(alert("Dropped"));
        idle();

        assertTrue(shown().isEmpty());
    }

    @Test
    public void sendsANewToken() throws Exception {
        StubServer.User user = start(new SdkConfig("tokenKey"));

        Robolectric.setupService(FcmMessagingService.class).onNewToken("newToken");

        // The new token must reach both the server and the stored registration; each is awaited,
        // since both are updated off the calling thread.
        await(() -> "newToken".equals(user.token));
        await(() -> "newToken".equals(RegistrationManager.getInstance().getRegistration(app).getToken()));
    }

    /** Erases the user on the server and lets the SDK hear the 410, through a token refresh. */
    private void erase(StubServer.User user) throws Exception {
        server.erase(user.userId);
        // The token update goes out as a request, which the server answers with 410 for the erased
        // user.
        Robolectric.setupService(FcmMessagingService.class).onNewToken("refused");
        // Waits for the erased flag in the mce_registration preferences, then clears the
        // initialized flag so initialize may run again.
        await(() -> app.getSharedPreferences("mce_registration", Context.MODE_PRIVATE).getBoolean("erased", false));
        MceApplication.clearInitialized();
    }

    @Test
    public void stoppedSdkAsksForReinitializeAndRestarts() throws Exception {
        SdkConfig config = new SdkConfig("stopKey");
        erase(start(config));

        MceApplication.initialize(app, config, calls); // the first start after the 410
        idle();
        // Without autoReinitialize, the app must get onSdkReinitializeNeeded instead of a start.
        assertEquals(List.of("start stopKey", "reinitialize"), calls.calls);

        // restart must clear the stopped flag, start again and register a second user.
        MceApplication.restart();
        idle();
        assertFalse(RegistrationPreferences.isSdkStopped(app));
        assertEquals(List.of("start stopKey", "reinitialize", "start stopKey"), calls.calls);
        awaitUser(2);
    }

    @Test
    public void stoppedSdkStartsWithAutoReinitialize() throws Exception {
        SdkConfig config = new SdkConfig("autoKey");
        config.setAutoReinitialize(true);
        erase(start(config));

        MceApplication.initialize(app, config, calls);
        idle();
        // With autoReinitialize, the SDK must register a second user without asking the app first.
        StubServer.User user = awaitUser(2);
        // Building an activity starts a session, whose event must now be sent because the SDK is
        // no longer stopped.
        Robolectric.buildActivity(MainActivity.class).setup();
        EventTracker.flush(app);

        assertEquals(List.of("start autoKey", "start autoKey"), calls.calls);
        assertEquals(List.of("sessionStarted"), eventNames(user)); // no longer stopped
    }

    @Test
    public void sessionsOffInTheConfigSendNoSessionEvents() throws Exception {
        SdkConfig config = new SdkConfig("quietKey");
        config.setSessionsEnabled(false);
        StubServer.User user = start(config);

        // With sessions enabled, this pause and resume would start and end sessions; with them
        // off, no event may reach the server.
        Robolectric.buildActivity(MainActivity.class).setup().pause().resume();
        EventTracker.flush(app);

        assertEquals(List.of(), eventNames(user));
    }

    @Test
    public void tracksActivitiesSessionsAndServices() throws Exception {
        SdkConfig config = new SdkConfig("sessionKey");
        // A timeout of 0, so that the pause below ends the session before the resume.
        config.setSessionTimeout(0);
        StubServer.User user = start(config);
        JobScheduler jobs = app.getSystemService(JobScheduler.class);
        jobs.cancelAll();
        // Cancels all jobs and moves the next services check into the past, so the activity start
        // must schedule the flush job again.
        SdkSettings.setNextServicesCheck(app, 1);

        org.robolectric.android.controller.ActivityController<Activity> activity = Robolectric.buildActivity(Activity.class).setup();
        // The started activity's class is tracked while it runs; pausing clears it.
        assertEquals(Activity.class, MceApplication.getActivityClass());
        assertTrue(jobs.getAllPendingJobs().stream().anyMatch(job -> job.getId() == MceJobService.FLUSH_JOB_ID)); // services ensured
        // The check time must also be pushed more than 50 s past now.
        assertTrue(SdkSettings.getNextServicesCheck(app) > System.currentTimeMillis() + 50000);
        activity.pause();
        assertNull(MceApplication.getActivityClass());
        // Lets a little time pass beyond the zero timeout before resuming.
        Thread.sleep(5);
        activity.resume();

        await(() -> {
            try {
                // Expected: a session start, its end on the pause, then a new start on the resume.
                return eventNames(user).equals(List.of("sessionStarted", "sessionEnded", "sessionStarted"));
            } catch (JSONException e) {
                return false;
            }
        });
    }

    @Test
    public void certifiedProcessorDropsAlertsExpiredForAWeek() throws Exception {
        // Ids stored with times 8 and 6 days back, on either side of the one-week limit.
        SdkInstaller.storeCertifiedAlerts(app, new JSONObject().put("old", System.currentTimeMillis() - 8 * DateUtils.DAY_IN_MILLIS)
                .put("recent", System.currentTimeMillis() - 6 * DateUtils.DAY_IN_MILLIS).toString());

        new CertifiedMessageProcessor().init(app, null);

        // Only recent may survive init; old, 8 days back, must be pruned.
        assertEquals("[\"recent\"]", new JSONObject(SdkInstaller.getCertifiedAlerts(app)).names().toString());
    }

    @Test
    public void parsesConfigDefaultsAndFloors() throws Exception {
        // Only appKey.prod and a zero request interval are given; everything else must take its
        // default.
        SdkConfig config = MceApplication.parseConfig("{\"appKey\": {\"prod\": \"k\"}, \"location\": {\"request\": {\"interval\": 0}}}");

        assertEquals("k", config.getAppKey());
        assertEquals(SdkConfig.MessagingServiceType.fcm, config.getMessagingService());
        assertTrue(config.isAutoInitialize());
        assertEquals(20, config.getSessionTimeout());
        assertEquals("", config.getBaseUrl());
        // An interval of 0 must be raised to 1000.
        assertEquals(1000L, config.getLocationConfig().getRequestConfig().getInterval());
    }

    @Test
    public void refusesConfigWithoutAppKeyOrWithUnknownService() throws Exception {
        try {
            // An appKey object without prod must fail with JSONException.
            MceApplication.parseConfig("{\"appKey\": {}}");
            fail();
        } catch (JSONException expected) {
        }
        try {
            // An unknown messagingService value must fail with IllegalArgumentException.
            MceApplication.parseConfig("{\"appKey\": {\"prod\": \"k\"}, \"messagingService\": \"apns\"}");
            fail();
        } catch (IllegalArgumentException expected) {
        }
    }
}

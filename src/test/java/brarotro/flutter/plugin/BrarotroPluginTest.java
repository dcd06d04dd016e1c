/*
 * Drives the Flutter plugin the way its Dart side does. Each test builds MainActivity under
 * Robolectric, calls methods on the plugin_notification channel through the engine's DartExecutor,
 * and checks three things: the reply, the calls the plugin sends back to Dart, and the effects on
 * the SDK, StubServer, the activity and Firebase Analytics. setUp points the SDK at a fresh
 * StubServer through the mceServer system property before the activity exists, so the SDK the
 * plugin starts talks to that server. tearDown undoes all three, so no test sees another's
 * registration, server or property.
 */
package brarotro.flutter.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.rexel.flutter_app.MainActivity;

import org.brarotro.mobile.messaging.MobileMessaging;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.plugin.common.MethodCall;
import mce.sdk.MceApplicationTest;
import mce.server.StubServer;

/**
 * The plugin's jobs, each called as the Dart side calls it: through MainActivity's engine and the
 * channel plugin_notification.
 */
@RunWith(RobolectricTestRunner.class)
public class BrarotroPluginTest {

    /**
     * The Robolectric application that the activity, the permission shadows and the file checks
     * all share.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private StubServer server;
    private MainActivity activity;
    private DartExecutor dart;

    @Before
    public void setUp() throws Exception {
        server = new StubServer().start();
        // Set before the activity is built, so anything the activity starts already finds this
        // server's URL.
        System.setProperty("mceServer", server.getUrl());
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Channel traffic in both directions goes through this executor: callFromDart for calls
        // in, sentToDart for calls out.
        dart = activity.getFlutterEngine().getDartExecutor();
    }

    @After
    public void tearDown() throws Exception {
        // Clears the static SDK state MainActivity left behind, so the next test's application
        // starts no SDK.
        MceApplicationTest.resetSdk();
        server.stop();
        System.clearProperty("mceServer");
    }

    /**
     * Calls a channel method as Dart would and returns the reply, whose kind tells success, error
     * or not implemented.
     */
    private DartExecutor.Reply call(String method, Map<String, Object> args) {
        return dart.callFromDart("plugin_notification", method, args);
    }

    /**
     * Builds the argument map from alternating key/value pairs; for example, args("a", 1, "b", 2)
     * gives {a=1, b=2}. An odd count throws on the missing last value, and a key that isn't a
     * String fails the cast.
     */
    private static Map<String, Object> args(Object... pairs) {
        Map<String, Object> map = new HashMap<>();
        for (int i = 0; i < pairs.length; i += 2) {
            map.put((String) pairs[i], pairs[i + 1]);
        }
        return map;
    }

    /**
     * Gives the plugin's most recent outgoing call; with nothing sent, get(-1) throws
     * IndexOutOfBoundsException.
     */
    private MethodCall lastSent() {
        List<MethodCall> sent = dart.sentToDart("plugin_notification");
        return sent.get(sent.size() - 1);
    }

    /**
     * Each round idles the main looper so that callbacks and replies posted there run. 600 rounds
     * of 25 ms is the 15 s bound; the assertion fails if the condition still doesn't hold.
     */
    private static void await(BooleanSupplier done) throws InterruptedException {
        // 15 s: past the SDK's 10 s read timeout, which a request to a stopped server may hold its executor for
        for (int i = 0; i < 600 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
        assertEquals(true, done.getAsBoolean());
    }

    /**
     * Requires a SUCCESS reply to initializeAcoustic, then waits until the server holds exactly
     * one user and returns it.
     */
    private StubServer.User initializePushSdk() throws InterruptedException {
        assertEquals(DartExecutor.Reply.Kind.SUCCESS, call("initializeAcoustic", args("acoustic_key", "key-1")).getKind());
        await(() -> server.getUsers().size() == 1);
        return server.getUsers().get(0);
    }

    @Test
    public void initializeAcousticRegistersWithTheServer() throws Exception {
        StubServer.User user = initializePushSdk();
        assertEquals("key-1", user.appKey);
        // Registration finishes off the calling thread, so this waits until the SDK's stored user
        // id equals the id the server gave.
        await(() -> user.userId.equals(mce.sdk.RegistrationManager.getInstance().getRegistration(app).getUserId()));
    }

    @Test
    public void sendUserDetailAcousticSendsTheAttributes() throws Exception {
        StubServer.User user = initializePushSdk();
        // The attribute call is made only once the SDK holds a user id.
        await(() -> mce.sdk.RegistrationManager.getInstance().getRegistration(app).getUserId() != null);
        call("sendUserDetailAcoustic", args("user_id", "u-7", "first_name", "Ann", "email", "ann@example.org", "account_number", "42"));
        // Four arguments are passed, but eight attributes must reach the server; the checks cover
        // the mapped names, the app version 1.0 and the OS release.
        await(() -> user.attributes.size() == 8);
        assertEquals("u-7", user.attributes.get("CTC_USERNAME"));
        assertEquals("42", user.attributes.get("CLIE_CODE"));
        assertEquals("1.0", user.attributes.get("CTC_APPVERSION"));
        assertEquals(Build.VERSION.RELEASE, user.attributes.get("CTC_APPOS"));
    }

    @Test
    public void initializeBrarotroTellsDart() {
        call("initializeBrarotro", null);
        // initializeBrarotro must answer Dart with an initializeComplete call.
        assertEquals("initializeComplete", lastSent().method);
    }

    @Test
    public void personalizeAndDepersonalize() {
        call("initializeBrarotro", null);
        call("sendUserDetailBrarotro", args("user_id", "ext-1"));
        // The plugin's MobileMessaging holds the external user id that sendUserDetailBrarotro set.
        MobileMessaging messaging = activity.getPlugin().getMobileMessaging();
        assertEquals("ext-1", messaging.getExternalUserId());
        call("depersonalize", null);
        // depersonalize must clear the external id back to null.
        assertNull(messaging.getExternalUserId());
    }

    @Test
    public void saveFileWritesThePickedDocumentOrTellsItFailed() throws Exception {
        // saveFile only starts a document picker here; the bytes are written when the picker's
        // result comes back.
        call("saveFile", args("file_data", "hello".getBytes(), "success_message", "saved", "failure_message", "not saved", "file_name", "a.txt"));
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, picker.intent.getAction());
        // The picker must be started for a result with request code 101, and the results below are
        // delivered against that same intent.
        assertEquals(101, picker.requestCode);

        File file = new File(app.getFilesDir(), "a.txt");
        // RESULT_OK with a file Uri inside the app's files directory, so the test can read back
        // exactly what the plugin wrote.
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        assertEquals("hello", new String(Files.readAllBytes(file.toPath())));
        assertEquals("fileSaved", lastSent().method);
        assertEquals("saved", lastSent().argument("message"));

        // A cancelled result with no data must send fileNotSaved to Dart, carrying the
        // failure_message text.
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_CANCELED, null);
        assertEquals("fileNotSaved", lastSent().method);
        assertEquals("not saved", lastSent().argument("message"));
    }

    @Test
    public void requestNotificationPermissionAsksOnlyWhenNotGranted() {
        // When the permission is already granted, the plugin must not request anything.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        call("requestNotificationPermission", null);
        assertNull(shadowOf(activity).getLastRequestedPermission());

        shadowOf(app).denyPermissions(Manifest.permission.POST_NOTIFICATIONS);
        call("requestNotificationPermission", null);
        // When it is denied, exactly POST_NOTIFICATIONS must be requested, with request code 1191.
        assertEquals(1191, shadowOf(activity).getLastRequestedPermission().requestCode);
        assertEquals(Arrays.asList(Manifest.permission.POST_NOTIFICATIONS),
                Arrays.asList(shadowOf(activity).getLastRequestedPermission().requestedPermissions));
    }

    @Test
    public void commerceCallsLogTheirEvents() {
        List<Map<String, Object>> items = new ArrayList<>(Arrays.asList(args("item_name", "Cable", "item_id", "c-1", "item_category", "wire",
                "item_variant", "3m", "item_brand", "B", "quantity", 3)));
        List<FirebaseAnalytics.LoggedEvent> events = FirebaseAnalytics.getInstance(app).getLoggedEvents();
        // Events already logged are counted so that only the five logged by these calls are read,
        // by position and in call order.
        int before = events.size();
        call("firebase_analytics_purchase", args("currency", "EUR", "value", 9.5, "items", items));
        call("firebase_analytics_start_checkout", args("shipping_instructions", "door", "items", items));
        call("firebase_analytics_add_cart", args("event_type", "add_to_cart", "items", items));
        call("firebase_analytics_update_cart", args("event_type", "update_cart", "items", items));
        call("firebase_analytics_remove_cart", args("items", items));
        events = FirebaseAnalytics.getInstance(app).getLoggedEvents();
        String[] names = new String[5];
        for (int i = 0; i < 5; i++) {
            names[i] = events.get(before + i).getName();
        }
        // Each channel method must map to its own analytics event name; for example,
        // firebase_analytics_start_checkout must map to begin_checkout.
        assertEquals(Arrays.asList("purchase", "begin_checkout", "add_to_cart", "update_cart", "remove_from_cart"), Arrays.asList(names));
        Bundle purchase = events.get(before).getParams();
        assertEquals(9.5, purchase.getDouble("value"), 0);
        // Items arrive as Bundles inside the items list, and the Integer quantity 3 is read back
        // as a long.
        Bundle item = purchase.<Bundle>getParcelableArrayList("items").get(0);
        assertEquals("c-1", item.getString("item_id"));
        assertEquals(3L, item.getLong("quantity"));
    }

    @Test
    public void openWebUrlTellsDart() {
        // openWebUrl is called on the plugin directly, not through the channel, and must forward
        // the URL to Dart under webUrl.
        activity.getPlugin().openWebUrl("https://example.org/a");
        assertEquals("openWebUrl", lastSent().method);
        assertEquals("https://example.org/a", lastSent().argument("webUrl"));
    }

    @Test
    public void unknownAndFailingCallsAnswerAsDartExpects() {
        // An unknown method answers NOT_IMPLEMENTED, and a call made before initializeBrarotro
        // answers with error code brarotro_plugin.
        assertEquals(DartExecutor.Reply.Kind.NOT_IMPLEMENTED, call("noSuchMethod", null).getKind());
        DartExecutor.Reply beforeInit = call("sendUserDetailBrarotro", args("user_id", "x"));
        assertEquals("brarotro_plugin", beforeInit.getErrorCode());
        // saveFile without file_data must also fail with brarotro_plugin, and its error must carry
        // a message.
        DartExecutor.Reply missingArgument = call("saveFile", args("file_name", "a.txt"));
        assertEquals("brarotro_plugin", missingArgument.getErrorCode());
        assertNotNull(missingArgument.getErrorMessage());
    }
}

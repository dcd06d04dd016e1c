/*
 * A JUnit test that starts the app under Robolectric against a local stub server and drives one
 * full push and analytics round from the Dart side, printing each result. The server is started
 * and its address put in the mceServer system property before the launch activity is built, so the
 * property is already set when the app starts. Calls then go through the Flutter engine's
 * DartExecutor in a fixed order: initialize, wait for registration, send user details, wait for
 * server attributes, and log a purchase. A push message is then handed to the messaging service,
 * its first notification button is tapped, and the events the server received are printed after a
 * flush.
 */
package com.rexel.flutter_app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.messaging.RemoteMessage;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import co.ralbevio.mobile.push.sdk.messaging.fcm.FcmMessagingService;
import co.ralbevio.mobile.push.sdk.notification.NotificationProcessingActivity;
import io.flutter.embedding.engine.dart.DartExecutor;
import mce.sdk.RegistrationManager;
import mce.server.StubServer;
import registration.Registration;
import tracking.EventTracker;

/**
 * The start: the app in Robolectric (MceApplication and MainActivity through the manifest) with the
 * stub server on 127.0.0.1. It plays the Dart side and the push service's part and prints what
 * comes back. Run: mvn -B -q test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    /**
     * Polls the condition up to 200 times, idling the main looper and sleeping 25 ms each round,
     * so the wait lasts at most about 5 seconds. On timeout it returns quietly, and the lines
     * after it then see whatever state exists at that point.
     */
    private static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
    }

    /**
     * Builds a map from alternating key and value arguments. For example, args("a", 1, "b", 2)
     * gives {a=1, b=2}. Keys must be Strings or the cast throws, an odd count throws on the
     * missing value, and a repeated key keeps its last value.
     */
    private static Map<String, Object> args(Object... pairs) {
        Map<String, Object> map = new HashMap<>();
        for (int i = 0; i < pairs.length; i += 2) {
            map.put((String) pairs[i], pairs[i + 1]);
        }
        return map;
    }

    @Test
    public void start() throws Exception {
        StubServer server = new StubServer().start();
        System.setProperty("mceServer", server.getUrl());
        Application app = RuntimeEnvironment.getApplication();
        // Building the activity from the package's launch intent starts MainActivity the same way
        // the launcher would.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        DartExecutor dart = activity.getFlutterEngine().getDartExecutor();
        System.out.println("app " + app.getClass().getName() + ", activity " + activity.getClass().getName() + ", server " + server.getUrl());

        System.out.println("initializeAcoustic -> " + dart.callFromDart("plugin_notification", "initializeAcoustic", args("acoustic_key", "demo-key")));
        // Registration finishes asynchronously, so the test waits until a user id is present
        // before it reads the registration.
        await(() -> RegistrationManager.getInstance().getRegistration(app).getUserId() != null);
        Registration registration = RegistrationManager.getInstance().getRegistration(app);
        System.out.println("registration: " + registration);

        // The server-side user is looked up by the id the device registered with. Its attributes
        // and events fill in later as the app reports to the server.
        StubServer.User user = server.getUser(registration.getUserId());
        System.out.println("sendUserDetailAcoustic -> " + dart.callFromDart("plugin_notification", "sendUserDetailAcoustic",
                args("user_id", "u-1", "first_name", "Ann", "last_name", "Lee", "email", "ann@example.org", "account_number", "42")));
        // The user details reach the server asynchronously, so the test waits until at least one
        // attribute has arrived.
        await(() -> !user.attributes.isEmpty());
        System.out.println("server attributes: " + user.attributes);

        List<Map<String, Object>> items = new java.util.ArrayList<>();
        // One purchase item as a map; the list is passed in the arguments under "items" beside
        // currency and value.
        items.add(args("item_name", "Cable", "item_id", "c-1", "item_category", "wire", "item_variant", "3m", "item_brand", "B", "quantity", 2));
        System.out.println("firebase_analytics_purchase -> " + dart.callFromDart("plugin_notification", "firebase_analytics_purchase",
                args("currency", "EUR", "value", 19.9, "items", items)));
        for (FirebaseAnalytics.LoggedEvent event : FirebaseAnalytics.getInstance(app).getLoggedEvents()) {
            System.out.println("analytics event: " + event.getName() + " " + event.getParams());
        }

        // The alert payload has a subject, a message, an openApp notification action and an
        // expandable text section carrying a url action.
        JSONObject alert = new JSONObject().put("subject", "Spring sale").put("message", "Cables at half price")
                .put("notification-action", new JSONObject().put("type", "openApp").put("name", "Open"))
                .put("expandable", new JSONObject().put("type", "text").put("value", "Until Sunday.").put("actions",
                        new JSONArray().put(new JSONObject().put("type", "url").put("name", "Shop").put("value", "https://example.org/sale"))));
        // The mce payload carries attribution, a mailing id and a report action.
        JSONObject mce = new JSONObject().put("attribution", "spring").put("mailingId", "m-1")
                .put("actions", new JSONArray().put(new JSONObject().put("type", "report")));
        // The message data is a map of strings, so both payloads are serialized to JSON text.
        Map<String, String> data = new HashMap<>();
        data.put("alert", alert.toString());
        data.put("mce", mce.toString());
        Robolectric.setupService(FcmMessagingService.class).onMessageReceived(new RemoteMessage.Builder("demo").setData(data).build());
        // Idling the main looper runs any work the service posted before the notification manager
        // is read.
        shadowOf(Looper.getMainLooper()).idle();
        // get(0) throws if no notification was posted.
        Notification shown = shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications().get(0);
        System.out.println("notification shown: " + shown.extras.getString(Notification.EXTRA_TITLE) + " / "
                + shown.extras.getString(Notification.EXTRA_TEXT) + ", button: " + shown.actions[0].title);

        // Takes the intent saved in the first action button's PendingIntent, which is what tapping
        // that button would deliver.
        Intent tap = shadowOf(shown.actions[0].actionIntent).getSavedIntent();
        // Creating the processing activity with that intent runs the action the button carries.
        Robolectric.buildActivity(NotificationProcessingActivity.class, tap).create();
        shadowOf(Looper.getMainLooper()).idle();
        // The activity that the action started is read back from the application shadow; if none
        // was started this is null and the next line throws.
        Intent started = shadowOf(app).getNextStartedActivity();
        System.out.println("action run: " + started.getAction() + " " + started.getDataString());

        // Sends the queued tracking events to the stub server so they appear in the user's event
        // list.
        EventTracker.flush(app);
        // Holds the user's monitor while iterating its events, so the loop does not overlap with
        // other code that synchronizes on the same object.
        synchronized (user) {
            for (JSONObject event : user.events) {
                System.out.println("server event: " + event.getString("type") + " " + event.getString("name"));
            }
        }
        server.stop();
    }
}

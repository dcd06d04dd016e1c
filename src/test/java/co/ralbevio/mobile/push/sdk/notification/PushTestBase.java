/*
 * Shared setup for the push notification tests. Each test gets a fresh StubServer, the SDK pointed
 * at it through the mceServer property and started with app key key1 through
 * MceApplication.initialize, and helpers to register, deliver pushes, flush and read events, and
 * list posted notifications. The main looper is idled after the start so work the SDK posts during
 * initialization finishes before the test body runs; teardown stops the server and resets the
 * SDK's static state.
 */
package co.ralbevio.mobile.push.sdk.notification;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;

import mce.sdk.MceApplication;
import mce.sdk.MceApplicationTest;
import mce.sdk.RegistrationManager;
import mce.sdk.RegistrationState;
import mce.sdk.SdkConfig;
import mce.server.StubServer;
import messaging.MessagingServiceManager;
import tracking.EventTracker;

/** The stub server, the SDK set up as MceApplication does, and helpers to push and read. */
public abstract class PushTestBase {
    protected Application app;
    protected StubServer server;
    /**
     * A new instance per test; register passes this same config.
     */
    protected SdkConfig config = new SdkConfig("key1");

    @Before
    public void setUpSdk() throws Exception {
        app = RuntimeEnvironment.getApplication();
        server = new StubServer().start();
        System.setProperty("mceServer", server.getUrl());
        // Clears any custom messaging service a previous test installed.
        MessagingServiceManager.setCustomService(null);
        // the SDK's start: its settings, channel, stages and registration
        MceApplication.initialize(app, config, null);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @After
    public void stopServer() throws Exception {
        server.stop();
        MceApplicationTest.resetSdk();
    }

    /**
     * Polls every 50 ms, up to 300 rounds, without idling the main looper, so the awaited state
     * must come from other threads.
     */
    protected static void await(BooleanSupplier condition) throws InterruptedException {
        // 15 s: past the SDK's 10 s read timeout, which a request to a stopped server may hold its executor for
        for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
        }
        assertTrue(condition.getAsBoolean());
    }

    /** Registers through the SDK and gives the server's user. */
    protected StubServer.User register() throws Exception {
        RegistrationManager.getInstance().register(app, config);
        // Registration completes asynchronously; the helper waits for the SDK's own REGISTERED
        // state, then looks up the server's user by the id the SDK stored.
        await(() -> RegistrationState.REGISTERED.equals(RegistrationManager.getInstance().getRegistrationState(app)));
        return server.getUser(RegistrationManager.getInstance().getRegistration(app).getUserId());
    }

    /** Sends the queued events and gives the names of those the server has of this type. */
    protected List<String> events(StubServer.User user, String type) throws Exception {
        // Flushes the queued events so the server has them, then filters by type under the user's
        // lock, since server threads may be appending to the list.
        EventTracker.flush(app);
        List<String> names = new ArrayList<>();
        synchronized (user) {
            for (JSONObject event : user.events) {
                if (type.equals(event.getString("type"))) {
                    names.add(event.getString("name"));
                }
            }
        }
        return names;
    }

    protected void push(JSONObject alert, JSONObject mce) {
        // Delivers a push as the messaging service would, with both parts as JSON strings in the
        // alert and mce extras.
        MessagingServiceManager.handleAlertIntent(app, new Intent().putExtra("alert", alert.toString()).putExtra("mce", mce.toString()));
    }

    protected List<Notification> shown() {
        return shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications();
    }

    protected static JSONObject action(String type, String name) throws Exception {
        // The value is "v-" plus the name; for example, action("url", "Open") gives value v-Open,
        // which lets tests tell which action ran.
        return new JSONObject().put("type", type).put("name", name).put("value", "v-" + name);
    }
}

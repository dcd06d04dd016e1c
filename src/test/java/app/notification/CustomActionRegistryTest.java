/*
 * Robolectric tests of how CustomActionRegistry resolves a notification action type to a handler.
 * The handler can be a registered one, the built-in url, dial or openApp action, or a delayed
 * action for a type that has a stored CustomAction record but no handler yet. The handler field
 * records each payload and how many undelivered MissedActions of its type exist while it runs.
 * That lets the replay test check that a stored action is replayed once and marked delivered
 * before the handler sees it. NotificationTypeRegistry is checked separately.
 */
package app.notification;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

import actions.DefaultNotificationAction;

@RunWith(RobolectricTestRunner.class)
public class CustomActionRegistryTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Map<String, String>> handled = new ArrayList<>();
    /**
     * Read inside handle; a 0 shows the replayed action was already marked delivered when the
     * handler was called.
     */
    private final List<Integer> undeliveredAtHandle = new ArrayList<>();

    private final NotificationAction handler = new NotificationAction() {
        public boolean isAvailable(Context context) { return true; }
        public boolean isDeliverable(Context context, PushMessage message, Bundle notification) { return true; }
        public void handle(Context context, String type, String name, String attribution, String mailingId,
                           Map<String, String> payload, boolean fromNotification) {
            handled.add(payload);
            undeliveredAtHandle.add(new ActionDatabase(context).getMissedActionDao()
                    .findUndeliveredByActionType(type).size());
        }
        public void handleData(Context context, JSONObject data) { }
    };

    @Before
    public void launcher() {
        // Registers a launcher activity with Robolectric's package manager, so the openApp and
        // delayed actions have an activity to start; the tests expect its class name on the
        // started intent.
        ComponentName main = new ComponentName(app, "com.rexel.flutter_app.MainActivity");
        ShadowPackageManager pm = shadowOf(app.getPackageManager());
        pm.addActivityIfNotPresent(main);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        pm.addIntentFilterForActivity(main, filter);
    }

    @After
    public void clear() {
        for (String type : new String[] {"mine", "later", "url"}) {
            // Passing null unregisters, so a handler registered by one test does not remain for
            // the next.
            CustomActionRegistry.registerAction(app, type, null);
        }
    }

    @Test
    public void registeredHandlerWinsAndBuiltInTypesDoWhatTheySay() {
        CustomActionRegistry.registerAction(app, "mine", handler);
        assertSame(handler, CustomActionRegistry.getAction(app, "mine"));

        NotificationAction url = CustomActionRegistry.getAction(app, "url");
        assertTrue(url instanceof DefaultNotificationAction);
        // The url action reads its link from the payload's "value". It must start an ACTION_VIEW
        // activity with FLAG_ACTIVITY_NEW_TASK, which Android requires when starting an activity
        // from an application context.
        url.handle(app, "url", "n", null, null, Collections.singletonMap("value", "https://x.test/a"), true);
        Intent view = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://x.test/a", view.getDataString());
        assertTrue((view.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

        CustomActionRegistry.getAction(app, "dial").handle(app, "dial", "n", null, null,
                Collections.singletonMap("value", "5551234"), true);
        Intent dial = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        // The dial action prefixes the payload value with "tel:".
        assertEquals("tel:5551234", dial.getDataString());

        CustomActionRegistry.getAction(app, "openApp").handle(app, "openApp", "n", null, null,
                Collections.emptyMap(), true);
        assertEquals("com.rexel.flutter_app.MainActivity",
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void actionOfTypeRegisteredInEarlierProcessIsStoredThenReplayedOnce() {
        // the record an earlier process left; no handler in this one
        new ActionDatabase(app).getCustomActionDao().insert(new CustomAction("later"));
        // The stored CustomAction of type later, with no handler in this process, is what makes
        // getAction return a DelayedNotificationAction.
        NotificationAction delayed = CustomActionRegistry.getAction(app, "later");
        assertTrue(delayed instanceof DelayedNotificationAction);

        delayed.handle(app, "later", "go", "attr", "m1", Collections.singletonMap("value", "v1"), true);
        // The delayed action must broadcast ACTION_NOT_YET_REGISTERED, with the type in the
        // ACTION_TYPE extra and delivery limited to the app's own package, and then open the
        // launcher activity.
        Intent event = shadowOf(app).getBroadcastIntents().stream()
                .filter(i -> "co.ralbevio.mobile.push.sdk.ACTION_NOT_YET_REGISTERED".equals(i.getAction()))
                .findFirst().get();
        assertEquals("later", event.getStringExtra("co.ralbevio.mobile.push.sdk.ACTION_TYPE"));
        assertEquals(app.getPackageName(), event.getPackage());
        assertEquals("com.rexel.flutter_app.MainActivity",
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        // Registering the handler replays the stored action: the payload arrives once, and the
        // count of 0 shows it was marked delivered before handle ran.
        CustomActionRegistry.registerAction(app, "later", handler);
        assertEquals(Collections.singletonList(Collections.singletonMap("value", "v1")), handled);
        assertEquals(Collections.singletonList(0), undeliveredAtHandle);
        assertSame(handler, CustomActionRegistry.getAction(app, "later"));

        // Registering the same handler again must not replay, so the payload list still has one
        // entry.
        CustomActionRegistry.registerAction(app, "later", handler);
        assertEquals(1, handled.size());

        // Unregistering also deletes the stored CustomAction record, so the type falls back to the
        // default action.
        CustomActionRegistry.registerAction(app, "later", null);
        assertTrue(new ActionDatabase(app).getCustomActionDao().findByActionType("later").isEmpty());
        assertTrue(CustomActionRegistry.getAction(app, "later") instanceof DefaultNotificationAction);
    }

    @Test
    public void typeRegistryKeepsBuilders() {
        NotificationBuilder builder = new NotificationBuilder() {
            public android.app.Notification buildNotification(Context c, Bundle n, PushMessage m, int b, int id,
                                                              java.util.UUID t) { return null; }
            public void onPushReceived(Context c, JSONObject p) { }
        };
        NotificationTypeRegistry.registerType("rich", builder);
        assertSame(builder, NotificationTypeRegistry.findType("rich"));
        // Registering null removes the builder, and findType then returns null.
        NotificationTypeRegistry.registerType("rich", null);
        assertNull(NotificationTypeRegistry.findType("rich"));
    }
}

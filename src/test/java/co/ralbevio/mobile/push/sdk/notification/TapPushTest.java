/*
 * Simulates taps on a shown push and on its buttons. Each PendingIntent is sent with a fill-in
 * intent, and the NotificationProcessingActivity it starts is then created. Registered custom
 * actions must run, built-in ones must start their own activity, and each tap must be tracked as a
 * simpleNotification event. Handler and Dispatcher append to the shared calls list, so the test
 * sees which entry point ran and with which arguments.
 */
package co.ralbevio.mobile.push.sdk.notification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.RemoteInput;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import app.notification.ActionDispatcher;
import app.notification.ActionSink;
import app.notification.CustomActionRegistry;
import app.notification.NotificationAction;
import app.notification.PushMessage;
import mce.server.StubServer;

/** Taps on a push and its buttons run their actions and are tracked. */
@RunWith(RobolectricTestRunner.class)
public class TapPushTest extends PushTestBase {

    /**
     * Filled by Handler and Dispatcher in call order; each entry starts with handle or dispatch.
     */
    private final List<String> calls = new ArrayList<>();

    /**
     * Always available and deliverable; handle records the name, the attribution and the payload's
     * value.
     */
    private class Handler implements NotificationAction {
        public boolean isAvailable(Context c) {
            return true;
        }

        public boolean isDeliverable(Context c, PushMessage m, Bundle b) {
            return true;
        }

        public void handle(Context c, String type, String name, String attribution, String mailingId, Map<String, String> payload, boolean fromNotification) {
            calls.add("handle " + name + " " + attribution + " " + payload.get("value"));
        }

        public void handleData(Context c, JSONObject d) {
        }
    }

    /**
     * Also an ActionDispatcher; for the Reply button the test expects dispatch, not handle, to
     * run, with the typed text as its value.
     */
    private class Dispatcher extends Handler implements ActionDispatcher {
        public void dispatch(Context c, String type, String name, String attribution, String mailingId, String value, Map<String, String> payload, boolean fromNotification) {
            calls.add("dispatch " + Arrays.asList(type, name, attribution, mailingId, value) + " " + payload.get("value"));
        }

        public ActionSink getSink() {
            return null;
        }
    }

    /** Sends the PendingIntent as the system does, with its fill-in, and runs the activity it starts. */
    private void tap(PendingIntent pending, Intent fillIn) throws Exception {
        // Sending with fillIn merges its extras, such as remote input results, into the intent the
        // PendingIntent starts.
        pending.send(app, 0, fillIn);
        // getNextStartedActivity pops the processing activity's intent, so a later call sees
        // whatever that activity started.
        Robolectric.buildActivity(NotificationProcessingActivity.class, shadowOf(app).getNextStartedActivity()).create();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void tapsRunTheActionsAndTrackThem() throws Exception {
        StubServer.User user = register();
        CustomActionRegistry.registerAction(app, "mine", new Handler());
        CustomActionRegistry.registerAction(app, "answer", new Dispatcher());
        JSONObject alert = new JSONObject().put("subject", "Title").put("notification-action", action("mine", "Open"))
                .put("expandable", new JSONObject().put("type", "text").put("value", "More")
                        .put("actions", new JSONArray().put(action("answer", "Reply")).put(action("url", "Site"))));
        push(alert, new JSONObject().put("attribution", "spring").put("mailingId", "m1"));
        Notification n = shown().get(0);

        // A tap on the body must run mine's handle with name Open, attribution spring and value
        // v-Open, and must leave the notification shown.
        tap(n.contentIntent, new Intent());
        assertEquals(Arrays.asList("handle Open spring v-Open"), calls);
        assertEquals(1, shown().size());

        tap(n.actions[1].actionIntent, new Intent()); // a built-in action
        // The built-in url action must open its value, v-Site, as the data of the next started
        // activity.
        assertEquals("v-Site", shadowOf(app).getNextStartedActivity().getDataString());

        Bundle reply = new Bundle();
        reply.putCharSequence("mce.input.value", "Hello");
        Intent typed = new Intent();
        // Adds Hello under mce.input.value as if typed into the Reply button's input.
        RemoteInput.addResultsToIntent(n.actions[0].getRemoteInputs(), typed, reply);
        tap(n.actions[0].actionIntent, typed);
        // The value argument must be the typed Hello while the payload still carries v-Reply; the
        // other four fields are only checked for having no commas.
        assertTrue(calls.get(1), calls.get(1).matches("dispatch \\[[^,]*, [^,]*, [^,]*, [^,]*, Hello] v-Reply"));
        assertEquals(0, shown().size()); // the dispatched action cancels the notification
        // One simpleNotification event per tap, named by the action type, in tap order.
        assertEquals(Arrays.asList("mine", "url", "answer"), events(user, "simpleNotification"));
    }
}

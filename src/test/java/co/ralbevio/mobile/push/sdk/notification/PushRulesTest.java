/*
 * Checks the conditions that decide whether an incoming push is shown or dropped: empty content,
 * an undeliverable tap action, certified ids already handled and their one-week retention past
 * expiry, custom layouts whose slots are all complete, and malformed payloads, which must be
 * logged as errors. Each test runs through PushTestBase: the SDK starts against StubServer, alert
 * and mce JSON go in through MessagingServiceManager, and the checks read the posted notifications
 * and the server's events.
 */
package co.ralbevio.mobile.push.sdk.notification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import app.notification.CustomActionRegistry;
import app.notification.NotificationAction;
import app.notification.PushMessage;
import messaging.MessagingServiceManager;
import processing.ReportMessageProcessor;
import mce.server.StubServer;

/** The rules showing a push rests on. */
@RunWith(RobolectricTestRunner.class)
public class PushRulesTest extends PushTestBase {

    /**
     * Wraps one stage as {"actions":[stage]}, the mce part of a push. JSONObject.put declares the
     * checked JSONException, so it is rethrown unchecked to keep the helper usable inside
     * expressions.
     */
    private static JSONObject stages(JSONObject stage) {
        try {
            return new JSONObject().put("actions", new JSONArray().put(stage));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    @Test
    public void pushWithNothingToShowOrAnUndeliverableActionShowsNothing() throws Exception {
        StubServer.User user = register();
        // Registers an action whose isDeliverable is always false, so a push that uses it as its
        // tap must not be shown.
        CustomActionRegistry.registerAction(app, "never", new NotificationAction() {
            public boolean isAvailable(Context c) {
                return true;
            }

            public boolean isDeliverable(Context c, PushMessage m, Bundle b) {
                return false;
            }

            public void handle(Context c, String t, String n, String a, String m, Map<String, String> p, boolean f) {
            }

            public void handleData(Context c, JSONObject d) {
            }
        });
        JSONObject report = stages(new JSONObject().put("type", "report"));
        // A blank subject with an empty message counts as nothing to show.
        push(new JSONObject().put("subject", " ").put("message", ""), report);
        push(new JSONObject().put("subject", "Title").put("notification-action", action("never", "x")), report);
        assertEquals(0, shown().size());
        // Both pushes carry a report stage, so each dropped push must be reported as suppressed
        // instead of shown.
        assertEquals(Arrays.asList("suppressed", "suppressed"), events(user, ReportMessageProcessor.EVENT_TYPE));
    }

    @Test
    public void certifiedEntriesAreKeptAWeekPastTheirExpiration() throws Exception {
        // cachedAlerts is a private static field, cleared through reflection so that the stored
        // ids are read back as a new process would read them.
        Field cache = CertificationAlertAction.class.getDeclaredField("cachedAlerts");
        cache.setAccessible(true);
        cache.set(null, null); // a new process
        long now = System.currentTimeMillis();
        // Stores two handled ids whose times lie 8 and 6 days back, one on each side of the
        // one-week limit.
        SdkInstaller.storeCertifiedAlerts(app, new JSONObject().put("old", now - 8 * DateUtils.DAY_IN_MILLIS).put("recent", now - 6 * DateUtils.DAY_IN_MILLIS).toString());
        JSONObject certify = new JSONObject().put("type", "certify").put("certifiedPushMessageId", "recent")
                .put("expirationDate", "2999-01-01T00:00:00.000Z");
        push(new JSONObject().put("subject", "Title"), stages(certify));
        assertEquals(0, shown().size()); // "recent" was handled before the new process
        // A fresh id, so this push must be shown and its id stored.
        push(new JSONObject().put("subject", "Title"), stages(certify.put("certifiedPushMessageId", "new")));

        // After the second push, old (8 days back) must be gone, while recent (6 days back) stays
        // beside new.
        JSONObject stored = new JSONObject(SdkInstaller.getCertifiedAlerts(app));
        assertFalse(stored.has("old"));
        assertTrue(stored.has("recent") && stored.has("new"));
        assertEquals(1, shown().size());
    }

    @Test
    public void customLayoutFillsItsSlotsAndNeedsEverySlotWhole() throws Exception {
        // The slot targets text2 and takes text, so the first action's name must land in text2.
        JSONObject slot = new JSONObject().put("view", android.R.id.text2).put("supportText", true);
        String layout = new JSONObject().put("layout", android.R.layout.two_line_list_item).put("text", android.R.id.text1)
                .put("image", 0).toString();
        // promo gets a complete slot; broken gets the same layout whose slot no longer says
        // supportText.
        SdkInstaller.setCustomLayout(app, "promo", new JSONObject(layout).put("actions", new JSONArray().put(slot)));
        slot.remove("supportText"); // every slot must say whether it takes text
        SdkInstaller.setCustomLayout(app, "broken", new JSONObject(layout).put("actions", new JSONArray().put(slot)));
        JSONObject custom = new JSONObject().put("type", "custom").put("text", "Hello")
                .put("actions", new JSONArray().put(action("url", "a")).put(action("dial", "b")));
        // A copy of custom is taken before the next line changes its value, so this push uses
        // promo and the next one uses broken.
        push(new JSONObject().put("expandable", new JSONObject(custom.toString()).put("value", "promo")), new JSONObject());
        push(new JSONObject().put("expandable", custom.put("value", "broken")), new JSONObject());

        // Only the promo push must appear: the broken one is dropped whole, not shown some other
        // way.
        assertEquals(1, shown().size());
        assertEquals(SdkInstaller.getDefaultChannelId(app), shown().get(0).getChannelId());
        // Inflates the expanded view to check its slots: text1 must hold the custom text Hello,
        // and text2 the first action's name, a.
        View view = shown().get(0).bigContentView.apply(app, null);
        assertEquals("Hello", ((TextView) view.findViewById(android.R.id.text1)).getText().toString());
        assertEquals("a", ((TextView) view.findViewById(android.R.id.text2)).getText().toString());
    }

    @Test
    public void brokenPayloadIsLoggedAndDropped() throws Exception {
        // The alert extra is not valid JSON, so MessagingServiceManager must log an error and show
        // nothing.
        MessagingServiceManager.handleAlertIntent(app, new Intent().putExtra("alert", "{broken").putExtra("mce", "{}"));
        // A video expandable must also drop the push, with an error logged by AlertProcessor.
        push(new JSONObject().put("subject", "Title").put("expandable", new JSONObject().put("type", "video")), new JSONObject());
        assertEquals(0, shown().size());
        for (String tag : new String[] {"MessagingServiceManager", "AlertProcessor"}) {
            assertTrue(tag, ShadowLog.getLogsForTag(tag).stream().anyMatch(log -> log.type == Log.ERROR));
        }
    }
}

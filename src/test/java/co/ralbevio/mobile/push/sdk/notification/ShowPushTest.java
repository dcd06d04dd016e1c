/*
 * Follows a full push through to the notification: title and text, big text, buttons, the tap
 * intent, the channel, grouping by attribution with a summary, and the report and certify stages,
 * including the duplicate and expired cases. It also checks that a sync alert sent through
 * AlertProcessor uses its action as the tap and falls back to the default channel.
 */
package co.ralbevio.mobile.push.sdk.notification;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;

import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import mce.sdk.RegistrationManager;
import mce.server.StubServer;
import processing.ReportMessageProcessor;

/** A push from the messaging service is shown, reported and certified. */
@RunWith(RobolectricTestRunner.class)
public class ShowPushTest extends PushTestBase {

    @Test
    public void showsPushWithActionsChannelAndGroupAndRunsItsStages() throws Exception {
        StubServer.User user = register();
        // With grouping by attribution on, the attribution spring must become the group and a
        // summary must be posted.
        RegistrationManager.getComponents().getNotificationSettings().setGroupByAttribution(app, true);
        // The news channel must exist so that the push's android_notification_channel is used.
        app.getSystemService(NotificationManager.class).createNotificationChannel(new NotificationChannel("news", "News", NotificationManager.IMPORTANCE_DEFAULT));
        JSONArray buttons = new JSONArray();
        // Four buttons are sent, but the notification must carry only three of them.
        for (int i = 1; i <= 4; i++) {
            buttons.put(action("url", "Button" + i));
        }
        JSONObject alert = new JSONObject().put("subject", "Title").put("message", "Text")
                .put("notification-action", action("url", "Open"))
                .put("expandable", new JSONObject().put("type", "text").put("value", "Long text").put("actions", buttons))
                .put("android_notification_channel", "news");
        JSONObject certify = new JSONObject().put("type", "certify").put("certifiedPushMessageId", "c1")
                .put("expirationDate", "2999-01-01T00:00:00.000Z");
        JSONObject mce = new JSONObject().put("attribution", "spring").put("mailingId", "m1")
                .put("actions", new JSONArray().put(new JSONObject().put("type", "report")).put(certify));

        push(alert, mce);
        push(alert, mce); // the certified alert is handled once

        assertEquals(2, shown().size()); // the push and its group's summary
        // The posting order of the push and its summary isn't fixed, so the summary is found by
        // its flag.
        boolean firstIsSummary = (shown().get(0).flags & Notification.FLAG_GROUP_SUMMARY) != 0;
        Notification n = shown().get(firstIsSummary ? 1 : 0);
        Notification summary = shown().get(firstIsSummary ? 0 : 1);
        assertEquals(Notification.FLAG_GROUP_SUMMARY, summary.flags & Notification.FLAG_GROUP_SUMMARY);
        assertEquals("Title", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Text", n.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("Long text", n.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString());
        assertEquals(3, n.actions.length);
        assertEquals("Button1", n.actions[0].title);
        // The tap intent must carry the notification-action's type, url.
        assertEquals("url", shadowOf(n.contentIntent).getSavedIntent().getStringExtra("MCE.notif.type"));
        assertEquals("news", n.getChannelId());
        assertEquals("spring", n.getGroup());
        assertEquals("spring", summary.getGroup());
        assertEquals(Arrays.asList("received", "received"), events(user, ReportMessageProcessor.EVENT_TYPE)); // report, certify

        // a certified alert past its expiration is reported "expired" and not shown
        certify.put("certifiedPushMessageId", "c2").put("expirationDate", "2000-01-01T00:00:00.000Z");
        // certify is the same object held inside mce, so this push carries id c2 with an
        // expiration already past.
        push(alert, mce);
        // Still two: the expired alert adds nothing to the notification list.
        assertEquals(2, shown().size());
        assertEquals(Arrays.asList("received", "received", "expired"), events(user, ReportMessageProcessor.EVENT_TYPE));
    }

    @Test
    public void syncAlertIsShownWithItsActionAsTheTap() throws Exception {
        // The action key becomes the tap, and mce is passed as a JSON string.
        AlertProcessor.processSyncAlert(app, new JSONObject().put("subject", "Sync").put("message", "Text")
                .put("action", action("url", "Go")).put("mce", new JSONObject().toString()));
        Notification n = shown().get(0);
        assertEquals("Sync", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Go", shadowOf(n.contentIntent).getSavedIntent().getStringExtra("MCE.notif.name"));
        // The alert names no channel, so the notification must use DEFAULT_CHANNEL_ID.
        assertEquals(SdkInstaller.DEFAULT_CHANNEL_ID, n.getChannelId()); // no channel given
    }
}

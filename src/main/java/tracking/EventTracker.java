/*
 * Stores events as a JSON array in its own mce_events preferences file and sends that array to the
 * /events endpoint. track appends under queueLock and may post a flush to a single background
 * thread. flush is serialized by sendLock: it reads the queue, posts it with the registration's
 * user and channel ids, and on a 2xx answer removes exactly the sent entries from the front. Since
 * track only appends to the end, entries added during the request survive that trim.
 */
package tracking;

import android.content.Context;
import android.content.SharedPreferences;

import java.net.HttpURLConnection;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import co.ralbevio.mobile.push.sdk.registration.RegistrationPreferences;
import events.SdkEvent;
import mce.sdk.EndpointManager;
import registration.Registration;
import util.HttpClient;
import util.Logger;

/**
 * Queues events on the device and sends them to the server's events endpoint for the registered
 * user. Events wait in the queue until they are sent, so none is lost while the device is
 * unregistered or the server can't be reached.
 */
public class EventTracker {

    private static final String TAG = "EventTracker";
    /**
     * Guards every read-modify-write of the stored queue so concurrent track calls do not drop
     * each other's events.
     */
    private static final Object queueLock = new Object();
    /**
     * Held for a whole flush so two flushes never send the same events or trim the queue twice.
     */
    private static final Object sendLock = new Object();
    /**
     * One thread runs immediate flushes in the order they were asked for.
     */
    private static final ExecutorService executor = Executors.newSingleThreadExecutor();

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("mce_events", Context.MODE_PRIVATE);
    }

    private static JSONArray readQueue(Context context) throws JSONException {
        // An absent queue reads as an empty array; stored text that is not a JSON array throws
        // JSONException.
        return new JSONArray(prefs(context).getString("queue", "[]"));
    }

    /**
     * Queues an event.
     *
     * @param context   the context
     * @param event     the event
     * @param immediate true to send the queue at once (off the calling thread), false to leave it
     *                  for the periodic flush
     */
    public static void track(Context context, SdkEvent event, boolean immediate) {
        final Context appContext = context.getApplicationContext();
        try {
            synchronized (queueLock) {
                JSONArray queue = readQueue(appContext);
                // If the event's toJson throws, nothing has been written yet, so the queue stays
                // unchanged.
                queue.put(event.toJson());
                // commit writes synchronously while the lock is held, so the next track call reads
                // a queue that already holds this event.
                prefs(appContext).edit().putString("queue", queue.toString()).commit();
            }
        } catch (JSONException e) {
            Logger.error(TAG, "Failed to queue event", e);
            return;
        }
        if (immediate) {
            // Runs on the single background thread with the application context, so the caller
            // does not wait for the request and no activity is held.
            executor.execute(() -> flush(appContext));
        }
    }

    /**
     * Sends the queued events for the registered user and drops those the server took. Nothing is
     * sent while the device is unregistered. A 410 answer (the server erased the user) is stored
     * for {@link RegistrationPreferences#updateGdprState}. Runs on the calling thread.
     *
     * @param context the context
     */
    public static void flush(Context context) {
        synchronized (sendLock) {
            try {
                Registration registration = RegistrationPreferences.getRegistration(context);
                JSONArray events;
                synchronized (queueLock) {
                    // Only a snapshot is taken under queueLock; the network call below runs
                    // without that lock, so track is not blocked meanwhile.
                    events = readQueue(context);
                }
                // With no user id the events stay queued for a later flush; an empty queue skips
                // the request.
                if (registration.getUserId() == null || events.length() == 0) {
                    return;
                }
                JSONObject body = new JSONObject().put("userId", registration.getUserId())
                        .put("channelId", registration.getChannelId()).put("events", events);
                HttpClient.HttpResponse response = HttpClient.post(EndpointManager.getInstance().getUrl("/events"), body.toString());
                // On 410 the queue is kept as it was and only the erased flag is stored.
                if (response.getCode() == HttpURLConnection.HTTP_GONE) {
                    RegistrationPreferences.setUserErased(context, true);
                } else if (response.getCode() / 100 == 2) {
                    synchronized (queueLock) {
                        // Events queued while sending came after the sent ones; they stay.
                        JSONArray queue = readQueue(context);
                        JSONArray rest = new JSONArray();
                        // For example, with 5 events sent and 7 now queued, indexes 5 and 6 become
                        // the new queue.
                        for (int i = events.length(); i < queue.length(); i++) {
                            rest.put(queue.get(i));
                        }
                        prefs(context).edit().putString("queue", rest.toString()).commit();
                    }
                } else {
                    // Any other answer, like an exception below, leaves the queue whole, so the
                    // same events are sent again on the next flush.
                    Logger.error(TAG, "Failed to send events: " + response.getCode() + " " + response.getMessage());
                }
            } catch (Exception e) {
                Logger.error(TAG, "Failed to send events", e);
            }
        }
    }
}

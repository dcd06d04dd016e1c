/*
 * Keeps one shared manager that registers the device with the server, sends user attributes and
 * events, tracks app sessions and hands out notification preferences. Registration and attribute
 * sends run on one single-thread executor, so they run one at a time in the order they were
 * queued, and their failures are only logged. Registration data, the registration state, session
 * times and the grouping flag live in preference stores rather than fields, so every method reads
 * the current stored values. Every client getter returns the same instance, and the configuration
 * always comes from SdkSettings, or from a default with no app key when none is set.
 */
package mce.sdk;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.text.format.DateUtils;

import java.net.HttpURLConnection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

import co.ralbevio.mobile.push.sdk.registration.RegistrationPreferences;
import attributes.DataEntry;
import attributes.StringDataEntry;
import events.SdkEvent;
import messaging.MessagingServiceManager;
import registration.Registration;
import settings.PreferenceStore;
import settings.SdkSettings;
import tracking.EventTracker;
import util.HttpClient;
import util.Logger;

/**
 * Registers the device with the SDK's server and gives what the registration holds. It is also
 * the SDK's registration, events and notifications client.
 */
public class RegistrationManager {

    /**
     * Created when the class loads. Every client getter returns this same object, so callers share
     * one manager with no per-caller state.
     */
    private static final RegistrationManager instance = new RegistrationManager();

    /**
     * Returned by getSdkConfig while SdkSettings has no configuration. Its app key is null and
     * every other setting is an SdkConfig default, such as sessions on with a 20 minute timeout.
     */
    private static final SdkConfig defaultConfig = new SdkConfig(null);

    /**
     * One shared object. Its methods keep no fields, so handing it to many callers shares no state
     * beyond the stored preferences.
     */
    private static final NotificationPreferences notificationPreferences = new NotificationPreferences();

    /**
     * One worker thread, so register and sendAttributes tasks run one after the other in submit
     * order. An attribute send queued after a register call starts only once that registration has
     * finished.
     */
    private static final ExecutorService executor = Executors.newSingleThreadExecutor();

    /**
     * The user's notification preferences.
     */
    public static class NotificationPreferences {

        /**
         * @param context the context
         * @return the small icon of notifications: the app's icon
         */
        public int getIcon(Context context) {
            // Both icons are the icon the application declares, so they are the same resource id,
            // and 0 when the app declares none.
            return context.getApplicationInfo().icon;
        }

        /**
         * @param context the context
         * @return the large icon of notifications: the app's icon
         */
        public int getLargeIcon(Context context) {
            return context.getApplicationInfo().icon;
        }

        /**
         * @param context the context
         * @return whether notifications play a sound, as the configuration's channel options say
         */
        public boolean isSoundEnabled(Context context) {
            // Reads the channel options of the configuration in force. With the default
            // SdkChannelOptions this is always true.
            return getSdkConfig().getChannelOptions().isSoundEnabled(context);
        }

        /**
         * @param context the context
         * @param group   whether notifications without a group are grouped by their attribution
         */
        public void setGroupByAttribution(Context context, boolean group) {
            // Kept in PreferenceStore, so it outlives the process. SdkConfig's
            // groupNotificationsByAttribution is a separate setting, and neither method here reads
            // it.
            PreferenceStore.setBoolean(context, "groupByAttribution", group);
        }

        /**
         * @param context the context
         * @return whether notifications without a group are grouped by their attribution
         */
        public boolean isGroupByAttribution(Context context) {
            // False until setGroupByAttribution has stored a value.
            return PreferenceStore.getBoolean(context, "groupByAttribution", false);
        }
    }

    /** @return the one registration manager */
    public static RegistrationManager getInstance() {
        return instance;
    }

    /**
     * An activity of the app resumed. A session paused for longer than the configured session
     * timeout ends; when no session goes on, one starts. Its start and end are sent as events.
     * Nothing happens with sessions off in the configuration.
     *
     * @param context the context
     */
    public static void onSessionResume(Context context) {
        // Checked on every call, so turning sessions off in the configuration stops both the
        // session events and the stored time updates.
        if (!getSdkConfig().isSessionsEnabled()) {
            return;
        }
        long now = System.currentTimeMillis();
        long start = PreferenceStore.getLong(context, "sessionStart", 0);
        long pause = PreferenceStore.getLong(context, "sessionPause", 0);
        // Times are epoch milliseconds, and 0 means unset. A session ends only when one has
        // started, a pause was recorded and that pause outlasts the timeout. With the default 20
        // minutes the limit is 1,200,000 ms: a pause at 5,000,000 and a resume at 6,300,000 ends
        // the session, while a resume at 6,000,000 does not.
        if (start > 0 && pause > 0 && now - pause > getSdkConfig().getSessionTimeout() * DateUtils.MINUTE_IN_MILLIS) {
            // The ended event is dated at the pause, not at now. Its sessionLength is pause minus
            // start in milliseconds, as text: a start of 2,000,000 and a pause of 5,000,000 give
            // "3000000".
            EventTracker.track(context, new SdkEvent("sessionEnded", new Date(pause),
                    Collections.singletonList(new StringDataEntry("sessionLength", String.valueOf(pause - start)))), true);
            // Clearing start makes the block below open a new session during this same resume.
            start = 0;
        }
        // Also true on the very first resume, when no start is stored, so the first activity opens
        // a session.
        if (start == 0) {
            PreferenceStore.setLong(context, "sessionStart", now);
            EventTracker.track(context, new SdkEvent("sessionStarted", new Date(now), null), true);
        }
        // Clearing the pause means a resume with no pause before it never ends the session, and
        // the next pause starts the timeout afresh.
        PreferenceStore.setLong(context, "sessionPause", 0);
    }

    /**
     * The app's last activity paused: the session goes on until it has been paused for the
     * session timeout. Nothing happens with sessions off in the configuration.
     *
     * @param context the context
     */
    public static void onSessionPause(Context context) {
        if (!getSdkConfig().isSessionsEnabled()) {
            return;
        }
        // Only a timestamp is stored here. The session is ended later by onSessionResume, so if no
        // resume ever follows, no sessionEnded event is sent.
        PreferenceStore.setLong(context, "sessionPause", System.currentTimeMillis());
    }

    /**
     * @param context the context
     * @return the stored registration
     */
    public Registration getRegistration(Context context) {
        return RegistrationPreferences.getRegistration(context);
    }

    /**
     * @param context the context
     * @return the stored registration
     */
    public Registration getRegistrationDetails(Context context) {
        // Gives the same result as getRegistration and does no other work.
        return getRegistration(context);
    }

    /**
     * @param context the context
     * @return the stored registration state, null when none is stored
     */
    public RegistrationState getRegistrationState(Context context) {
        return RegistrationPreferences.getRegistrationState(context);
    }

    /** @return the configuration in force, the defaults when none was given */
    public SdkConfig getConfig() {
        return getSdkConfig();
    }

    /** @return the configuration in force, the defaults when none was given */
    public static SdkConfig getSdkConfig() {
        SdkConfig config = SdkSettings.getConfig();
        // SdkSettings is read on every call, so a configuration set later takes effect at once.
        return config != null ? config : defaultConfig;
    }

    /**
     * Prepares the screen before the app is brought up: collapses the notification shade where the
     * platform still lets an app do that (before Android 12).
     *
     * @param context the context
     */
    @SuppressWarnings("deprecation")
    public static void prepareLaunch(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
            context.sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
        }
    }

    /**
     * Registers the device with the server, off the calling thread: the push token comes from the
     * messaging handler and the device id is created once and kept. The user and channel ids the
     * server gives are stored, the state becomes REGISTERED and the queued events are sent. A
     * device that is already registered only sends its queued events.
     *
     * @param app    the application
     * @param config the configuration: its app key
     */
    public void register(final Application app, final SdkConfig config) {
        // The work runs on the shared executor, so the caller returns before anything is read or
        // sent and learns of no outcome. Errors only reach the log.
        executor.execute(() -> {
            try {
                Registration current = getRegistration(app);
                // The request is skipped only when a user id is stored and the state is
                // REGISTERED. A user id under any other state leads to a fresh registration.
                if (current.getUserId() != null && RegistrationState.REGISTERED.equals(getRegistrationState(app))) {
                    EventTracker.flush(app);
                    return;
                }
                // The stored device id is reused across attempts. A new random UUID is made only
                // when none is stored.
                String deviceId = current.getDeviceId() != null ? current.getDeviceId() : UUID.randomUUID().toString();
                String token = MessagingServiceManager.getHandler(app).getToken(app);
                // Stored before the request, with no user or channel id, so the device id and
                // token survive a failed request and the next attempt reuses them.
                RegistrationPreferences.setRegistration(app, new Registration(null, null, deviceId, token));
                // In org.json, put with a null value leaves the key out, so a null token or app
                // key is absent from the body rather than sent as null.
                JSONObject body = new JSONObject().put("appKey", config.getAppKey()).put("deviceId", deviceId).put("token", token);
                HttpClient.HttpResponse response = HttpClient.post(EndpointManager.getInstance().getUrl("/registration"), body.toString());
                // HTTP 410 only marks the user as erased. The registration state is left as it
                // was, and refreshState acts on the mark later.
                if (response.getCode() == HttpURLConnection.HTTP_GONE) {
                    RegistrationPreferences.setUserErased(app, true);
                } else if (response.getCode() == HttpURLConnection.HTTP_OK) {
                    // getString throws when userId or channelId is missing. The catch below logs
                    // it, and the state stays unchanged with the stored ids still null.
                    JSONObject ids = new JSONObject(response.getBody());
                    RegistrationPreferences.setRegistration(app, new Registration(ids.getString("userId"), ids.getString("channelId"), deviceId, token));
                    RegistrationPreferences.setRegistrationState(app, RegistrationState.REGISTERED);
                    // Queued events are sent only after the ids and the state are stored.
                    EventTracker.flush(app);
                } else {
                    Logger.error("RegistrationManager", "Registration failed: " + response.getCode() + " " + response.getMessage());
                }
            } catch (Exception e) {
                Logger.error("RegistrationManager", "Registration failed", e);
            }
        });
    }

    /**
     * Applies what the server told earlier to the registration state: a user it erased makes the
     * SDK stopped.
     *
     * @param context the context
     */
    public static void refreshState(Context context) {
        RegistrationPreferences.updateGdprState(context);
    }

    /** @return the registration client: the manager */
    public static RegistrationManager getRegistrationClient() {
        return instance;
    }

    /** @return the events client: the manager */
    public static RegistrationManager getEventsClient() {
        return instance;
    }

    /** @return the notifications client: the manager */
    public static RegistrationManager getNotificationsClient() {
        return instance;
    }

    /** @return the attributes client: the manager */
    public static RegistrationManager getAttributesClient() {
        return instance;
    }

    /** @return the SDK's components: the manager */
    public static RegistrationManager getComponents() {
        return instance;
    }

    /**
     * Sends an event to the server at once (queued until the device is registered).
     *
     * @param context the context
     * @param event   the event
     */
    public void sendEvent(Context context, SdkEvent event) {
        EventTracker.track(context, event, true);
    }

    /**
     * Sends the user's attributes to the server for the registered user, off the main thread.
     *
     * @param context    the context
     * @param attributes the attributes
     * @throws JSONException when an attribute's value can't be put in JSON
     */
    public void sendAttributes(final Context context, List<DataEntry> attributes) throws JSONException {
        // All values are put before anything is queued, so a JSONException reaches the caller and
        // nothing is sent. An empty list still sends an empty attributes object.
        JSONObject values = new JSONObject();
        for (DataEntry entry : attributes) {
            // A null value becomes JSONObject.NULL, so the attribute is sent as an explicit null
            // instead of being dropped. When two entries share a name, only the later value is
            // kept.
            values.put(entry.getName(), entry.getValue() == null ? JSONObject.NULL : entry.getValue());
        }
        final Registration registration = getRegistration(context);
        // Built on the calling thread, so it holds the ids stored at call time. With no user id
        // yet, org.json leaves that key out.
        final JSONObject body = new JSONObject().put("userId", registration.getUserId())
                .put("channelId", registration.getChannelId()).put("attributes", values);
        executor.execute(() -> {
            try {
                HttpClient.HttpResponse response = HttpClient.post(EndpointManager.getInstance().getUrl("/attributes"), body.toString());
                // As in register, 410 marks the user as erased, and any other non-200 code is only
                // logged.
                if (response.getCode() == HttpURLConnection.HTTP_GONE) {
                    RegistrationPreferences.setUserErased(context, true);
                } else if (response.getCode() != HttpURLConnection.HTTP_OK) {
                    Logger.error("RegistrationManager", "Sending attributes failed: " + response.getCode() + " " + response.getMessage());
                }
            } catch (Exception e) {
                Logger.error("RegistrationManager", "Sending attributes failed", e);
            }
        });
    }

    /** @return the user's notification preferences */
    public NotificationPreferences getNotificationsPreference() {
        // Both preference getters return the same shared object.
        return notificationPreferences;
    }

    /** @return the user's notification preferences, as the SDK's settings */
    public NotificationPreferences getNotificationSettings() {
        return notificationPreferences;
    }
}

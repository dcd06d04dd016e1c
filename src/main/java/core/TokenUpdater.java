/*
 * Reports a changed push token to the server on a background thread and records the outcome in the
 * registration preferences. Every update call queues a task on one shared thread, so calls run one
 * at a time in the order they were made. Each task reads the current registration and flags it as
 * updating. It then posts the user id, channel id and token, and stores a registration with the
 * new token on 200 or marks the user erased on 410. The updating flag is cleared whatever happens.
 */
package core;

import android.content.Context;

import org.json.JSONObject;

import java.net.HttpURLConnection;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import co.ralbevio.mobile.push.sdk.registration.RegistrationPreferences;
import mce.sdk.EndpointManager;
import mce.sdk.RegistrationManager;
import registration.Registration;
import util.HttpClient;
import util.Logger;

/**
 * Sends a new push token of the registered device to the server.
 */
public class TokenUpdater {

    private static final String TAG = "TokenUpdater";

    /**
     * One worker thread serves every call, so two token updates never post at the same time.
     */
    private static final ExecutorService executor = Executors.newSingleThreadExecutor();

    /**
     * Sends the token to the server off the main thread and, once the server took it, keeps it in
     * the registration; the registration counts as updating meanwhile. A server that erased the
     * user (410) is stored as such.
     *
     * @param context the context
     * @param token   the new push token
     */
    public static void update(Context context, final String token) {
        // The queued task keeps only the application context, not the context the caller passed.
        final Context app = context.getApplicationContext();
        executor.execute(new Runnable() {
            @Override
            public void run() {
                Registration registration = RegistrationManager.getInstance().getRegistration(app);
                RegistrationPreferences.setUpdating(app, true);
                try {
                    JSONObject body = new JSONObject().put("userId", registration.getUserId())
                            .put("channelId", registration.getChannelId()).put("token", token);
                    HttpClient.HttpResponse response = HttpClient.post(EndpointManager.getInstance().getUrl("/registration/token"), body.toString());
                    if (response.getCode() == HttpURLConnection.HTTP_OK) {
                        // Keeps the user, channel and device ids and swaps in the new token; after
                        // any other response code the stored token stays the old one.
                        RegistrationPreferences.setRegistration(app, new Registration(registration.getUserId(),
                                registration.getChannelId(), registration.getDeviceId(), token));
                        Logger.debug(TAG, "Token updated");
                    } else if (response.getCode() == HttpURLConnection.HTTP_GONE) {
                        RegistrationPreferences.setUserErased(app, true);
                        Logger.info(TAG, "User erased by the server");
                    } else {
                        Logger.error(TAG, "Token update failed: " + response.getCode() + " " + response.getMessage());
                    }
                } catch (Exception e) {
                    Logger.error(TAG, "Token update failed", e);
                } finally {
                    // This sits in finally, so a thrown exception or a failed response still
                    // clears the flag.
                    RegistrationPreferences.setUpdating(app, false);
                }
            }
        });
    }
}

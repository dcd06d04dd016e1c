// Stand-in for the messaging SDK's MobileMessaging: keeps the personalized identity (and attributes)
// on the device, in the application's SharedPreferences; depersonalize clears them.
package org.brarotro.mobile.messaging;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import java.util.Map;

import org.json.JSONObject;

/**
 * The messaging SDK's entry point.
 */
public class MobileMessaging {

    private static final String PREFS = "org.brarotro.mobile.messaging";
    private static final String KEY_EXTERNAL_USER_ID = "externalUserId";
    private static final String KEY_ATTRIBUTES = "attributes";

    private final SharedPreferences prefs;

    private MobileMessaging(Builder builder) {
        prefs = builder.application.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /**
     * Ties this device to a user.
     *
     * @param identity the user; a null external id leaves none stored
     * @param attributes user attributes to keep, may be null
     * @param forceDepersonalize whether to clear the previous user first
     */
    public void personalize(UserIdentity identity, Map<String, Object> attributes, boolean forceDepersonalize) {
        SharedPreferences.Editor editor = prefs.edit();
        if (forceDepersonalize) {
            editor.clear();
        }
        String externalUserId = identity == null ? null : identity.getExternalUserId();
        if (externalUserId == null) {
            editor.remove(KEY_EXTERNAL_USER_ID);
        } else {
            editor.putString(KEY_EXTERNAL_USER_ID, externalUserId);
        }
        if (attributes != null) {
            editor.putString(KEY_ATTRIBUTES, new JSONObject(attributes).toString());
        }
        editor.commit();
    }

    /**
     * Unties this device from its user, clearing what personalize kept.
     */
    public void depersonalize() {
        prefs.edit().clear().commit();
    }

    /** @return the personalized user's external id, or null */
    public String getExternalUserId() {
        return prefs.getString(KEY_EXTERNAL_USER_ID, null);
    }

    /**
     * Builds the SDK instance.
     */
    public static class Builder {

        private final Application application;

        /**
         * @param application the app
         */
        public Builder(Application application) {
            this.application = application;
        }

        /**
         * Leaves showing notifications to the app: this stand-in shows none itself.
         *
         * @return this builder
         */
        public Builder withoutDisplayNotification() {
            return this;
        }

        /** @return the SDK instance */
        public MobileMessaging build() {
            return new MobileMessaging(this);
        }
    }
}

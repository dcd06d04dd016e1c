/*
 * Prunes the store of handled certified alerts when the processor is initialized. It parses the
 * JSON map of alert id to expiration time kept by SdkInstaller and drops the entries whose
 * expiration is more than a week past. It writes the map back only if anything was dropped.
 */
package certified;

import android.content.Context;
import android.text.format.DateUtils;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import co.ralbevio.mobile.push.sdk.notification.SdkInstaller;
import processors.MessageProcessor;
import util.Logger;

/**
 * The processor of certified push messages: it keeps the store of the certified alerts already
 * handled, which the "certify" stage fills.
 */
public class CertifiedMessageProcessor implements MessageProcessor {

    private static final String TAG = "CertifiedMessageProcessor";

    /** How long an entry is kept after its alert expired: one week, as the "certify" stage keeps it. */
    private static final long RETENTION = DateUtils.WEEK_IN_MILLIS;

    /**
     * Drops the stored certified alerts that expired more than a week ago.
     *
     * @param context     the application context
     * @param initOptions not used
     */
    @Override
    public void init(Context context, JSONObject initOptions) {
        try {
            JSONObject alerts = new JSONObject(SdkInstaller.getCertifiedAlerts(context));
            List<String> expired = new ArrayList<>();
            // Expired keys are gathered first because removing entries while walking the keys
            // iterator would change the map under it.
            for (Iterator<String> keys = alerts.keys(); keys.hasNext(); ) {
                String key = keys.next();
                // For example, an alert expiring at time T is kept until the clock passes T plus
                // seven days.
                if (alerts.getLong(key) + RETENTION < System.currentTimeMillis()) {
                    expired.add(key);
                }
            }
            if (!expired.isEmpty()) {
                for (String key : expired) {
                    alerts.remove(key);
                }
                SdkInstaller.storeCertifiedAlerts(context, alerts.toString());
            }
        } catch (JSONException e) {
            Logger.error(TAG, "Failed to read certified alerts", e);
        }
    }
}

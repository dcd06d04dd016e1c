package mce.sdk;

import android.content.Context;
import android.os.Bundle;

import org.json.JSONObject;

/**
 * What the SDK tells the app while it starts.
 */
public interface LifecycleCallbacks {

    /**
     * The SDK started with this configuration.
     *
     * @param config the configuration in force
     */
    void onStart(SdkConfig config);

    /**
     * A plugin's notification action was loaded.
     *
     * @param json its description
     */
    void onPluginActionLoad(JSONObject json);

    /**
     * A plugin's notification type was loaded.
     *
     * @param json its description
     */
    void onPluginNotificationTypeLoad(JSONObject json);

    /**
     * A plugin's message processor was loaded.
     *
     * @param json its description
     */
    void onPluginMessageProcessorLoad(JSONObject json);

    /**
     * The application's meta-data was read for the configuration.
     *
     * @param metaData the meta-data
     */
    void handleMetadata(Bundle metaData);

    /**
     * The SDK was stopped and will not start until the app restarts it.
     *
     * @param context the application context
     */
    void onSdkReinitializeNeeded(Context context);
}

package processors;

import android.content.Context;

import org.json.JSONObject;

/**
 * A message processor that a plugin or the SDK registers by name in the {@link MessageProcessorRegistry}.
 */
public interface MessageProcessor {

    /**
     * Prepares the processor before it is registered.
     *
     * @param context     the application context
     * @param initOptions the plugin's options for it, null when none are given
     */
    void init(Context context, JSONObject initOptions);
}

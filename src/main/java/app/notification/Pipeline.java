package app.notification;

import android.content.Context;

import java.util.List;

import org.json.JSONObject;

/**
 * The `Pipeline` defines a set of stages that are applied to push messages.
 *
 */
public interface Pipeline {

    /**
     * Each stage is first asked whether to run, then run with its own params and whether the
     * notification was suppressed.
     */
    interface StageHandler {
        boolean shouldRun(Context context, PushMessage message, JSONObject params, StageMode mode);

        void run(Context context, PushMessage message, JSONObject params, boolean suppressed, StageMode mode);
    }

    /**
     * Pairs a handler with its params. Both are fixed at construction.
     */
    class Stage {
        private StageHandler handler;
        private JSONObject params;

        public Stage(StageHandler handler, JSONObject params) {
            this.handler = handler;
            this.params = params;
        }

        public StageHandler getHandler() {
            return handler;
        }

        public JSONObject getParams() {
            return params;
        }
    }

    public enum StageMode {
        provider,
        sync
    }

    String getAttribution();

    String getGroup();

    String getMailingId();

    List<Stage> getStages();
}

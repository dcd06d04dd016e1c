/*
 * A process-wide map from stage type to Pipeline.StageHandler: register fills it, and get or
 * findStageHandler look up a type when a push's pipeline names it. The concurrent map lets
 * handlers be registered and found from different threads without extra locking.
 */
package processing;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import app.notification.Pipeline;

/**
 * The handlers of a push's pipeline stages, by the stage type that the push names.
 */
public class NotificationRegistry {

    /**
     * ConcurrentHashMap rejects null keys and values, so register with a null type or handler
     * throws, and so does get with a null type.
     */
    private static final Map<String, Pipeline.StageHandler> handlers = new ConcurrentHashMap<>();

    /**
     * Registers the handler of a stage type, replacing the one before.
     *
     * @param type    the stage type
     * @param handler its handler
     */
    public static void register(String type, Pipeline.StageHandler handler) {
        handlers.put(type, handler);
    }

    /**
     * @param type the stage type
     * @return its handler, null when none is registered
     */
    public static Pipeline.StageHandler get(String type) {
        return handlers.get(type);
    }

    /**
     * @param type the stage type a push names
     * @return its handler, null when none is registered (the stage is then skipped)
     */
    public static Pipeline.StageHandler findStageHandler(String type) {
        return get(type);
    }
}

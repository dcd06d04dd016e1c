/*
 * A process-wide map from name to MessageProcessor, filled by register and read by get; a later
 * register under the same name replaces the earlier processor.
 */
package processors;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Keeps the message processors by name.
 */
public class MessageProcessorRegistry {

    /**
     * ConcurrentHashMap allows calls from any thread but throws on a null name or processor.
     */
    private static final Map<String, MessageProcessor> processors = new ConcurrentHashMap<>();

    /**
     * @param name the processor's name
     * @return the processor registered under the name, null when none is
     */
    public static MessageProcessor get(String name) {
        return processors.get(name);
    }

    /**
     * Registers a processor, replacing the one registered under the same name.
     *
     * @param name      the processor's name
     * @param processor the processor
     */
    public static void register(String name, MessageProcessor processor) {
        processors.put(name, processor);
    }
}

// Stand-in for the Flutter engine's MethodChannel: a named channel for method calls to and from Dart.
package io.flutter.plugin.common;

/**
 * A named channel over a {@link BinaryMessenger}.
 */
public class MethodChannel {

    private final BinaryMessenger messenger;
    private final String name;

    /**
     * Creates a channel.
     *
     * @param messenger the messenger that carries the calls
     * @param name the channel name, as the Dart side uses it
     */
    public MethodChannel(BinaryMessenger messenger, String name) {
        // No codec is kept here; Flutter's MethodChannel encodes every call with
        // StandardMethodCodec by default.
        this.messenger = messenger;
        this.name = name;
    }

    /**
     * Sets the handler for calls from Dart on this channel; null removes it.
     *
     * @param handler the handler, or null
     */
    public void setMethodCallHandler(MethodCallHandler handler) {
        // The handler is registered as it is; Flutter's wraps it in a binary handler that decodes
        // calls.
        messenger.setMethodCallHandler(name, handler);
    }

    /**
     * Sends a method call to Dart on this channel.
     *
     * @param method the method name
     * @param arguments the arguments, may be null
     */
    public void invokeMethod(String method, Object arguments) {
        messenger.invokeMethod(name, method, arguments);
    }

    /**
     * Handles calls from Dart.
     */
    public interface MethodCallHandler {

        /**
         * Handles one call and answers it once through the result.
         *
         * @param call the call
         * @param result where the answer goes
         */
        void onMethodCall(MethodCall call, Result result);
    }

    /**
     * The answer to one call from Dart; exactly one method is called, once.
     */
    public interface Result {

        /**
         * Answers with a value.
         *
         * @param result the value, may be null
         */
        void success(Object result);

        /**
         * Answers with an error.
         *
         * @param errorCode the error code
         * @param errorMessage the message, may be null
         * @param errorDetails details, may be null
         */
        void error(String errorCode, String errorMessage, Object errorDetails);

        /**
         * Answers that the method is not implemented.
         */
        void notImplemented();
    }
}

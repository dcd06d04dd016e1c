// Stand-in for the Flutter engine's BinaryMessenger: the channel transport between the app and Dart,
// simplified to method calls (no byte-level codec).
package io.flutter.plugin.common;

/**
 * Carries method calls between the app and the Dart side, by channel name.
 */
public interface BinaryMessenger {

    /**
     * Sets the handler for calls that Dart makes on a channel; null removes it.
     *
     * @param channel the channel name
     * @param handler the handler, or null
     */
    void setMethodCallHandler(String channel, MethodChannel.MethodCallHandler handler);

    /**
     * Sends a method call from the app to Dart on a channel.
     *
     * @param channel the channel name
     * @param method the method name
     * @param arguments the arguments, may be null
     */
    void invokeMethod(String channel, String method, Object arguments);
}

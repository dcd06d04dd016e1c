// Stand-in for the Flutter engine's MethodCall: a method name and its arguments.
package io.flutter.plugin.common;

import java.util.Map;

import org.json.JSONObject;

/**
 * A method call on a channel: the method name and its arguments.
 */
public final class MethodCall {

    /** The method name. */
    public final String method;

    /** The arguments: usually a Map, possibly a JSONObject, a single value or null. */
    public final Object arguments;

    /**
     * Creates a call.
     *
     * @param method the method name
     * @param arguments the arguments, may be null
     */
    public MethodCall(String method, Object arguments) {
        this.method = method;
        this.arguments = arguments;
    }

    /**
     * Reads one argument by key from a Map or JSONObject argument.
     *
     * @param key the argument name
     * @return the value, or null when absent or when the arguments are not keyed
     */
    @SuppressWarnings("unchecked")
    public <T> T argument(String key) {
        if (arguments instanceof Map) {
            return (T) ((Map<?, ?>) arguments).get(key);
        }
        if (arguments instanceof JSONObject) {
            Object value = ((JSONObject) arguments).opt(key);
            // JSONObject.NULL becomes null here; Flutter's MethodCall returns it as opt gives it.
            return value == JSONObject.NULL ? null : (T) value;
        }
        // Unkeyed non-null arguments give null here, while Flutter's MethodCall throws
        // ClassCastException.
        return null;
    }

    @Override
    public String toString() {
        return "MethodCall{" + method + ", " + arguments + "}";
    }
}

// Stand-in for the Flutter engine's DartExecutor: the app-side end of the method channels. It keeps
// the channel handlers, lets a caller play the Dart side (deliver a call, read its answer) and records
// what the app sends to Dart.
package io.flutter.embedding.engine.dart;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

/**
 * The messenger between the app and the Dart side.
 */
public class DartExecutor implements BinaryMessenger {

    private final Map<String, MethodChannel.MethodCallHandler> handlers = new HashMap<>();
    private final Map<String, List<MethodCall>> sent = new HashMap<>();

    /**
     * Creates an executor with no handlers.
     */
    public DartExecutor() {
    }

    @Override
    public synchronized void setMethodCallHandler(String channel, MethodChannel.MethodCallHandler handler) {
        if (handler == null) {
            handlers.remove(channel);
        } else {
            handlers.put(channel, handler);
        }
    }

    @Override
    public synchronized void invokeMethod(String channel, String method, Object arguments) {
        // The call is only recorded for sentToDart; unlike the engine, nothing delivers it to
        // Dart.
        sent.computeIfAbsent(channel, c -> new ArrayList<>()).add(new MethodCall(method, arguments));
    }

    /**
     * Plays the Dart side: delivers a call to the channel's handler on the calling thread. With no
     * handler the answer is notImplemented (Dart's MissingPluginException); a RuntimeException from
     * the handler becomes an error answer with code "error", as the engine does.
     *
     * @param channel the channel name
     * @param method the method name
     * @param arguments the arguments, may be null
     * @return the answer, filled in when the handler answers
     */
    public Reply callFromDart(String channel, String method, Object arguments) {
        MethodChannel.MethodCallHandler handler;
        synchronized (this) {
            handler = handlers.get(channel);
        }
        Reply reply = new Reply();
        if (handler == null) {
            reply.notImplemented();
            return reply;
        }
        try {
            handler.onMethodCall(new MethodCall(method, arguments), reply);
        } catch (RuntimeException e) {
            if (reply.isAnswered()) {
                throw e;
            }
            // Details stay null here, while Flutter's MethodChannel sends the exception's stack
            // trace as details.
            reply.error("error", e.getMessage(), null);
        }
        return reply;
    }

    /**
     * The calls the app sent to Dart on a channel, oldest first.
     *
     * @param channel the channel name
     * @return a copy of the calls, empty when none
     */
    public synchronized List<MethodCall> sentToDart(String channel) {
        List<MethodCall> calls = sent.get(channel);
        return calls == null ? new ArrayList<>() : new ArrayList<>(calls);
    }

    /**
     * The recorded answer to one call from Dart.
     */
    public static final class Reply implements MethodChannel.Result {

        /** How a call was answered. */
        public enum Kind {
            /** Answered with a value. */
            SUCCESS,
            /** Answered with an error. */
            ERROR,
            /** Answered as not implemented. */
            NOT_IMPLEMENTED
        }

        private Kind kind;
        private Object value;
        private String errorCode;
        private String errorMessage;

        Reply() {
        }

        @Override
        public synchronized void success(Object result) {
            answer(Kind.SUCCESS);
            value = result;
        }

        @Override
        public synchronized void error(String code, String message, Object details) {
            // Details are dropped here; the engine encodes them into the error answer.
            answer(Kind.ERROR);
            errorCode = code;
            errorMessage = message;
        }

        @Override
        public synchronized void notImplemented() {
            answer(Kind.NOT_IMPLEMENTED);
        }

        private void answer(Kind answered) {
            if (kind != null) {
                throw new IllegalStateException("Reply already submitted");
            }
            kind = answered;
        }

        /** @return whether the call has been answered */
        public synchronized boolean isAnswered() {
            return kind != null;
        }

        /** @return how the call was answered, or null while unanswered */
        public synchronized Kind getKind() {
            return kind;
        }

        /** @return the success value, or null */
        public synchronized Object getValue() {
            return value;
        }

        /** @return the error code, or null */
        public synchronized String getErrorCode() {
            return errorCode;
        }

        /** @return the error message, or null */
        public synchronized String getErrorMessage() {
            return errorMessage;
        }

        @Override
        public synchronized String toString() {
            if (kind == Kind.ERROR) {
                return "ERROR(" + errorCode + ", " + errorMessage + ")";
            }
            return kind == Kind.SUCCESS ? "SUCCESS(" + value + ")" : String.valueOf(kind);
        }
    }
}

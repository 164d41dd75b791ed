// Stand-in for the Dart side of the Flutter engine: calls methods on platform channels and hears
// every call the plug-ins send to Dart with invokeMethod.
package io.flutter.embedding.engine.dart;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class DartSide implements BinaryMessenger {
    private static final String TAG = "DartSide";

    private final Map<String, MethodChannel.MethodCallHandler> handlers = new ConcurrentHashMap<>();
    private final List<Message> messages = new ArrayList<>();

    @Override
    public void setMessageHandler(String channel, MethodChannel.MethodCallHandler handler) {
        if (handler == null) {
            handlers.remove(channel);
        } else {
            handlers.put(channel, handler);
        }
    }

    /**
     * Unlike the engine, which encodes each call with the channel's codec and fails on values that
     * codec cannot encode, this stub keeps the Java objects as they are, so any argument passes.
     */
    @Override
    public void send(String channel, MethodCall call) {
        Log.d(TAG, "received " + channel + " " + call.method + " " + call.arguments);
        synchronized (messages) {
            messages.add(new Message(channel, call.method, call.arguments));
        }
    }

    // Calls a method on a channel, as Dart code does. The handler runs on the main thread (at once
    // when called from it, else posted there); the returned reply fills in when it answers.
    public Reply call(String channel, String method, Object arguments) {
        Reply reply = new Reply();
        // The handler gets the arguments object itself; on a real channel it would get a decoded
        // copy with the codec's types, so a Dart int, for instance, arrives as Integer or Long
        // depending on its size.
        MethodCall call = new MethodCall(method, arguments);
        if (Looper.myLooper() == Looper.getMainLooper()) {
            dispatch(channel, call, reply);
        } else {
            new Handler(Looper.getMainLooper()).post(() -> dispatch(channel, call, reply));
        }
        return reply;
    }

    private void dispatch(String channel, MethodCall call, Reply reply) {
        MethodChannel.MethodCallHandler handler = handlers.get(channel);
        if (handler == null) {
            reply.noHandler(channel);
            return;
        }
        try {
            handler.onMethodCall(call, reply);
        } catch (RuntimeException e) {
            if (reply.isDone()) {
                throw e;
            }
            Log.e(TAG, "Failed to handle method call " + channel + " " + call.method, e);
            reply.error("error", e.getMessage(), Log.getStackTraceString(e));
        }
    }

    // The calls plug-ins have sent to Dart, oldest first.
    public List<Message> getMessages() {
        synchronized (messages) {
            return new ArrayList<>(messages);
        }
    }

    public void clearMessages() {
        synchronized (messages) {
            messages.clear();
        }
    }

    public static class Message {
        public final String channel;
        public final String method;
        public final Object arguments;

        Message(String channel, String method, Object arguments) {
            this.channel = channel;
            this.method = method;
            this.arguments = arguments;
        }

        @Override
        public String toString() {
            return channel + " " + method + " " + arguments;
        }
    }

    // The answer to one call. It is the Result the handler gets, and may be answered only once.
    public static class Reply implements MethodChannel.Result {
        private enum State { PENDING, SUCCESS, ERROR, NOT_IMPLEMENTED, NO_HANDLER }

        private State state = State.PENDING;
        private Object value;
        private String errorCode;
        private String errorMessage;
        private Object errorDetails;
        private String channel;

        @Override
        public synchronized void success(Object result) {
            answer(State.SUCCESS);
            value = result;
        }

        @Override
        public synchronized void error(String errorCode, String errorMessage, Object errorDetails) {
            answer(State.ERROR);
            this.errorCode = errorCode;
            this.errorMessage = errorMessage;
            this.errorDetails = errorDetails;
        }

        @Override
        public synchronized void notImplemented() {
            answer(State.NOT_IMPLEMENTED);
        }

        synchronized void noHandler(String channel) {
            answer(State.NO_HANDLER);
            this.channel = channel;
        }

        private void answer(State newState) {
            if (state != State.PENDING) {
                throw new IllegalStateException("Reply already submitted");
            }
            state = newState;
        }

        public synchronized boolean isDone() {
            return state != State.PENDING;
        }

        public synchronized boolean isSuccess() {
            return state == State.SUCCESS;
        }

        public synchronized Object getValue() {
            return value;
        }

        public synchronized String getErrorCode() {
            return errorCode;
        }

        public synchronized String getErrorMessage() {
            return errorMessage;
        }

        public synchronized Object getErrorDetails() {
            return errorDetails;
        }

        // True for a notImplemented answer and for a channel with no handler (Dart sees both as a
        // missing plug-in).
        public synchronized boolean isNotImplemented() {
            return state == State.NOT_IMPLEMENTED || state == State.NO_HANDLER;
        }

        @Override
        public synchronized String toString() {
            switch (state) {
                case SUCCESS:
                    return "success: " + value;
                case ERROR:
                    return "error: " + errorCode + " " + errorMessage;
                case NOT_IMPLEMENTED:
                    return "notImplemented";
                case NO_HANDLER:
                    return "no handler on channel " + channel;
                default:
                    return "pending";
            }
        }
    }
}

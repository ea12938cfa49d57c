// Stand-in for the Flutter embedding's io.flutter.plugin.common.BinaryMessenger (the engine and the
// Dart UI are absent here). No codec: it keeps the channels' handlers by name and lets the Dart side
// (a test or a try) call a method and read the reply, and listen to an event channel.
package io.flutter.plugin.common;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BinaryMessenger {
    private final Map<String, MethodChannel.MethodCallHandler> methodHandlers = new HashMap<>();
    private final Map<String, EventChannel.StreamHandler> streamHandlers = new HashMap<>();

    void setMethodCallHandler(String channel, MethodChannel.MethodCallHandler handler) {
        methodHandlers.put(channel, handler);
    }

    void setStreamHandler(String channel, EventChannel.StreamHandler handler) {
        streamHandlers.put(channel, handler);
    }

    /** Dart side: calls a method; the reply fills in when the handler answers (maybe later). */
    public Reply invokeMethod(String channel, String method, Object arguments) {
        Reply reply = new Reply();
        MethodChannel.MethodCallHandler handler = methodHandlers.get(channel);
        if (handler == null) {
            reply.errorCode = "channel-not-found";
            reply.done = true;
        } else {
            handler.onMethodCall(new MethodCall(method, arguments), reply);
        }
        return reply;
    }

    /** Dart side: listens to an event channel; returns what the platform side sends on it. */
    public Events listen(String channel, Object arguments) {
        Events events = new Events();
        EventChannel.StreamHandler handler = streamHandlers.get(channel);
        if (handler != null) {
            handler.onListen(arguments, events);
        }
        return events;
    }

    public static class Reply implements MethodChannel.Result {
        public volatile boolean done, notImplemented;
        public volatile Object value;
        public volatile String errorCode, errorMessage;

        @Override
        public void success(Object result) {
            value = result;
            done = true;
        }

        @Override
        public void error(String code, String message, Object details) {
            errorCode = code;
            errorMessage = message;
            done = true;
        }

        @Override
        public void notImplemented() {
            notImplemented = true;
            done = true;
        }
    }

    public static class Events implements EventChannel.EventSink {
        public final List<Object> received = new ArrayList<>();
        public boolean ended;

        @Override
        public synchronized void success(Object event) {
            received.add(event);
        }

        @Override
        public synchronized void error(String code, String message, Object details) {
            received.add("error " + code + ": " + message);
        }

        @Override
        public void endOfStream() {
            ended = true;
        }
    }
}

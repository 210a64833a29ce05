// Stand-in for the Flutter embedding's DartExecutor (io.flutter.embedding.engine.dart): the
// messenger between the app and Dart, all in this process. The app uses it as a BinaryMessenger;
// a test or a try plays Dart through the dart* methods. Messages are delivered synchronously on
// the sending thread; a reply given later, from any thread, is delivered when it is given. A
// message to a channel nobody handles gets a null reply. Task queues are accepted and not used.
package io.flutter.embedding.engine.dart;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.JSONMethodCodec;
import io.flutter.plugin.common.MethodChannel;
import java.nio.ByteBuffer;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

public final class DartExecutor extends MessengerEnd {
    /** Dart's view of the same channels: it sends to the app's handlers and sets Dart's. */
    private final BinaryMessenger dartSide = new MessengerEnd(peer, own);

    /** The app's side: it sends to Dart's handlers and sets the app's. */
    public DartExecutor() {
        // Takes nothing, whereas Flutter's DartExecutor is built from a FlutterJNI and an
        // AssetManager.
        super(new ConcurrentHashMap<>(), new ConcurrentHashMap<>());
    }

    // Dart's side.

    /** Calls method on the app's MethodChannel named channel; result gets its answer. */
    public void dartInvoke(String channel, String method, Object args, MethodChannel.Result result) {
        new MethodChannel(dartSide, channel).invokeMethod(method, args, result);
    }

    /** Answers the app's invokeMethod calls on channel (null removes the handler). */
    public void dartSetMethodHandler(String channel, MethodChannel.MethodCallHandler handler) {
        new MethodChannel(dartSide, channel).setMethodCallHandler(handler);
    }

    /** Listens to the app's EventChannel named channel: its events reach sink in the order sent, one at a time. */
    public void dartListen(String channel, Object args, EventChannel.EventSink sink) {
        MethodChannel.Result events = new MethodChannel.Result() {
            @Override
            public void success(Object event) {
                sink.success(event);
            }

            @Override
            public void error(String code, String message, Object details) {
            }

            @Override
            public void notImplemented() {
            }
        };
        dartSide.setMessageHandler(channel, (message, reply) -> {
            synchronized (sink) {
                JSONMethodCodec.decodeEnvelope(message, events);
            }
            reply.reply(null);
        });
        new MethodChannel(dartSide, channel).invokeMethod("listen", args);
    }
}

/** One end of the in-process messenger: it sends to the peer's handlers and sets its own. */
class MessengerEnd implements BinaryMessenger {
    final Map<String, BinaryMessageHandler> own;
    final Map<String, BinaryMessageHandler> peer;

    MessengerEnd(Map<String, BinaryMessageHandler> own, Map<String, BinaryMessageHandler> peer) {
        this.own = own;
        this.peer = peer;
    }

    @Override
    public TaskQueue makeBackgroundTaskQueue(TaskQueueOptions options) {
        return new TaskQueue() { };
    }

    @Override
    public void send(String channel, ByteBuffer message) {
        send(channel, message, null);
    }

    @Override
    public void send(String channel, ByteBuffer message, BinaryReply callback) {
        deliver(peer, channel, message, callback);
    }

    @Override
    public void setMessageHandler(String channel, BinaryMessageHandler handler) {
        put(own, channel, handler);
    }

    @Override
    public void setMessageHandler(String channel, BinaryMessageHandler handler, TaskQueue taskQueue) {
        put(own, channel, handler);
    }

    private static void put(Map<String, BinaryMessageHandler> handlers, String channel, BinaryMessageHandler handler) {
        if (handler == null) handlers.remove(channel);
        else handlers.put(channel, handler);
    }

    /** Hands message to the channel's handler with a reply that may be given once. */
    private static void deliver(Map<String, BinaryMessageHandler> handlers, String channel, ByteBuffer message,
                                BinaryReply callback) {
        AtomicBoolean replied = new AtomicBoolean();
        BinaryReply reply = answer -> {
            if (!replied.compareAndSet(false, true)) throw new IllegalStateException("reply already sent on " + channel);
            if (callback != null) callback.reply(answer);
        };
        BinaryMessageHandler handler = handlers.get(channel);
        if (handler == null) reply.reply(null);
        else handler.onMessage(message, reply);
    }
}

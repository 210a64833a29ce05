// Stand-in for the Flutter embedding's EventChannel (io.flutter.plugin.common): a stream of events
// from the app to Dart. Dart starts it with method call "listen" (arguments passed to onListen)
// and stops it with "cancel"; events go back on the same channel as JSONMethodCodec envelopes.
package io.flutter.plugin.common;

import java.nio.ByteBuffer;
import java.util.concurrent.atomic.AtomicReference;

public final class EventChannel {
    public interface StreamHandler {
        void onListen(Object arguments, EventSink events);

        void onCancel(Object arguments);
    }

    public interface EventSink {
        void success(Object event);
    }

    private final BinaryMessenger messenger;
    private final String name;

    /**
     * Always JSONMethodCodec, whereas Flutter's EventChannel uses StandardMethodCodec unless it is
     * given another codec.
     */
    public EventChannel(BinaryMessenger messenger, String name) {
        this.messenger = messenger;
        this.name = name;
    }

    /** A null handler removes it. */
    public void setStreamHandler(StreamHandler handler) {
        messenger.setMessageHandler(name, handler == null ? null : new Requests(handler));
    }

    /** Answers Dart's "listen" and "cancel"; one stream at a time, a new listen cancels the old. */
    private final class Requests implements BinaryMessenger.BinaryMessageHandler {
        private final StreamHandler handler;
        private final AtomicReference<Sink> active = new AtomicReference<>();

        Requests(StreamHandler handler) {
            this.handler = handler;
        }

        @Override
        public void onMessage(ByteBuffer message, BinaryMessenger.BinaryReply reply) {
            MethodCall call = JSONMethodCodec.decodeMethodCall(message);
            if ("listen".equals(call.method)) {
                Sink sink = new Sink(this);
                if (active.getAndSet(sink) != null) {
                    try {
                        handler.onCancel(null);
                    } catch (Exception ignored) {
                        // the old stream is dropped either way
                    }
                }
                try {
                    handler.onListen(call.arguments, sink);
                    reply.reply(JSONMethodCodec.encodeSuccessEnvelope(null));
                } catch (Exception e) {
                    active.compareAndSet(sink, null);
                    // Flutter puts e.getMessage() in this envelope, whereas here it is
                    // e.toString(), which also names the exception class.
                    reply.reply(JSONMethodCodec.encodeErrorEnvelope("error", e.toString(), null));
                }
            } else if ("cancel".equals(call.method)) {
                if (active.getAndSet(null) == null) {
                    reply.reply(JSONMethodCodec.encodeErrorEnvelope("error", "no active stream to cancel", null));
                    return;
                }
                try {
                    handler.onCancel(call.arguments);
                    reply.reply(JSONMethodCodec.encodeSuccessEnvelope(null));
                } catch (Exception e) {
                    reply.reply(JSONMethodCodec.encodeErrorEnvelope("error", e.toString(), null));
                }
            } else {
                reply.reply(null);
            }
        }
    }

    /** Sends while its stream is the active one; otherwise drops. */
    private final class Sink implements EventSink {
        private final Requests owner;

        Sink(Requests owner) {
            this.owner = owner;
        }

        @Override
        public void success(Object event) {
            if (owner.active.get() == this) messenger.send(name, JSONMethodCodec.encodeSuccessEnvelope(event));
        }
    }
}

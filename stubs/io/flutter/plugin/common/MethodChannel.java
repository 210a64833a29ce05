// Stand-in for the Flutter embedding's MethodChannel (io.flutter.plugin.common): method calls and
// their replies over a BinaryMessenger channel, encoded with JSONMethodCodec.
package io.flutter.plugin.common;

import java.nio.ByteBuffer;
import java.util.concurrent.atomic.AtomicBoolean;

public class MethodChannel {
    /** The answer to one call; give exactly one of the three. */
    public interface Result {
        void success(Object result);

        void error(String errorCode, String errorMessage, Object errorDetails);

        void notImplemented();
    }

    public interface MethodCallHandler {
        void onMethodCall(MethodCall call, Result result);
    }

    private final BinaryMessenger messenger;
    private final String name;

    public MethodChannel(BinaryMessenger messenger, String name) {
        this.messenger = messenger;
        this.name = name;
    }

    /** A null handler removes it; calls then reply null (not implemented). */
    public void setMethodCallHandler(MethodCallHandler handler) {
        messenger.setMessageHandler(name, handler == null ? null : (message, reply) -> handle(handler, message, reply));
    }

    public void invokeMethod(String method, Object arguments) {
        invokeMethod(method, arguments, null);
    }

    /** The callback gets success / error from the other side, or notImplemented when nobody answers. */
    public void invokeMethod(String method, Object arguments, Result callback) {
        messenger.send(name, JSONMethodCodec.encodeMethodCall(new MethodCall(method, arguments)),
                callback == null ? null : reply -> {
                    if (reply == null) callback.notImplemented();
                    else JSONMethodCodec.decodeEnvelope(reply, callback);
                });
    }

    /** Runs the handler; an exception it throws before answering is answered as error "error". */
    private static void handle(MethodCallHandler handler, ByteBuffer message, BinaryMessenger.BinaryReply reply) {
        AtomicBoolean answered = new AtomicBoolean();
        Result result = new Result() {
            @Override
            public void success(Object value) {
                send(JSONMethodCodec.encodeSuccessEnvelope(value));
            }

            @Override
            public void error(String code, String msg, Object details) {
                send(JSONMethodCodec.encodeErrorEnvelope(code, msg, details));
            }

            @Override
            public void notImplemented() {
                send(null);
            }

            private void send(ByteBuffer envelope) {
                if (!answered.compareAndSet(false, true)) throw new IllegalStateException("reply already sent");
                reply.reply(envelope);
            }
        };
        try {
            handler.onMethodCall(JSONMethodCodec.decodeMethodCall(message), result);
        } catch (Exception e) {
            if (answered.get()) throw e instanceof RuntimeException ? (RuntimeException) e : new RuntimeException(e);
            result.error("error", e.toString(), null);
        }
    }
}

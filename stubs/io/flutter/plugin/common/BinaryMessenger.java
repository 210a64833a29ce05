// Stand-in for the Flutter embedding's BinaryMessenger (io.flutter.plugin.common): the byte channel
// between the app and Dart. Here both sides live in one process (see DartExecutor).
package io.flutter.plugin.common;

import java.nio.ByteBuffer;

public interface BinaryMessenger {
    /** Receives a message on a channel; answers it once through reply (null = no answer). */
    interface BinaryMessageHandler {
        void onMessage(ByteBuffer message, BinaryReply reply);
    }

    /** Takes the answer to a sent message (null when nobody handled it). */
    interface BinaryReply {
        void reply(ByteBuffer reply);
    }

    /** A queue handlers may be bound to; this stand-in delivers on the calling thread anyway. */
    interface TaskQueue {
    }

    /** Options for makeBackgroundTaskQueue; none are read. */
    class TaskQueueOptions {
    }

    TaskQueue makeBackgroundTaskQueue(TaskQueueOptions options);

    void send(String channel, ByteBuffer message);

    void send(String channel, ByteBuffer message, BinaryReply callback);

    /** A null handler removes the channel's handler. */
    void setMessageHandler(String channel, BinaryMessageHandler handler);

    void setMessageHandler(String channel, BinaryMessageHandler handler, TaskQueue taskQueue);
}

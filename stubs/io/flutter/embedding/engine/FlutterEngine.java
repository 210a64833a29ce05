// Stand-in for the Flutter embedding's FlutterEngine (io.flutter.embedding.engine): here it only
// holds the in-process DartExecutor through which the app and Dart (a test) exchange messages.
package io.flutter.embedding.engine;

import android.content.Context;
import io.flutter.embedding.engine.dart.DartExecutor;

public class FlutterEngine {
    private final DartExecutor dartExecutor = new DartExecutor();

    /** The context is not needed in-process; the parameter keeps the usual way of building one. */
    public FlutterEngine(Context context) {
    }

    public DartExecutor getDartExecutor() {
        return dartExecutor;
    }
}

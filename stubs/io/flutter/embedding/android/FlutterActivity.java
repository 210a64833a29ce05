// Stand-in for the Flutter embedding's FlutterActivity (io.flutter.embedding.android): an Activity
// that builds a FlutterEngine in onCreate and lets the subclass configure it (register channels).
package io.flutter.embedding.android;

import android.app.Activity;
import android.os.Bundle;
import io.flutter.embedding.engine.FlutterEngine;

public class FlutterActivity extends Activity {
    private FlutterEngine flutterEngine;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Always a new engine; Flutter's activity may reuse a cached one or take
        // provideFlutterEngine's.
        flutterEngine = new FlutterEngine(this);
        configureFlutterEngine(flutterEngine);
    }

    /** Called once from onCreate with the new engine; empty here. */
    public void configureFlutterEngine(FlutterEngine flutterEngine) {
    }

    /** The engine built in onCreate (null before it). */
    public FlutterEngine getFlutterEngine() {
        return flutterEngine;
    }
}

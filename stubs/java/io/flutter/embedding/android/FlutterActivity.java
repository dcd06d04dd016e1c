// Stand-in for the Flutter embedding's FlutterActivity: an Activity that creates an engine and lets
// the subclass configure it.
package io.flutter.embedding.android;

import android.app.Activity;
import android.os.Bundle;

import io.flutter.embedding.engine.FlutterEngine;

/**
 * An activity hosting a Flutter engine.
 */
public class FlutterActivity extends Activity {

    private FlutterEngine flutterEngine;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        flutterEngine = new FlutterEngine(this);
        // The empty configureFlutterEngine here registers no plugins, while Flutter's registers
        // the generated plugins by default.
        configureFlutterEngine(flutterEngine);
    }

    /**
     * Called once the engine exists, from onCreate; subclasses attach their plugins here.
     *
     * @param flutterEngine the new engine
     */
    public void configureFlutterEngine(FlutterEngine flutterEngine) {
    }

    /**
     * @return the engine, or null before onCreate
     */
    public FlutterEngine getFlutterEngine() {
        return flutterEngine;
    }
}

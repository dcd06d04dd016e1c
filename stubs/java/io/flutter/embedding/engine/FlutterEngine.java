// Stand-in for the Flutter engine's FlutterEngine: here it only owns the DartExecutor.
package io.flutter.embedding.engine;

import android.content.Context;

import io.flutter.embedding.engine.dart.DartExecutor;

/**
 * A Flutter engine, reduced to its messenger to Dart.
 */
public class FlutterEngine {

    /**
     * The context is ignored here, while Flutter's engine loads its native library through it.
     */
    private final DartExecutor dartExecutor = new DartExecutor();

    /**
     * Creates an engine.
     *
     * @param context the context the engine runs in
     */
    public FlutterEngine(Context context) {
    }

    /**
     * @return the executor that carries channel calls to and from Dart
     */
    public DartExecutor getDartExecutor() {
        return dartExecutor;
    }
}

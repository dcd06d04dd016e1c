/*
 * Connects the Flutter app to the plugin. configureFlutterEngine builds the plugin and attaches it
 * to the engine's Dart executor with this activity. onActivityResult then hands it the outcome of
 * request 101: either the chosen document's URI or a notice that nothing was saved.
 */
package com.rexel.flutter_app

import android.content.Intent
import brarotro.flutter.plugin.BrarotroPlugin
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine

/**
 * The app's activity: creates the plugin, attaches it to the engine's Dart executor, and hands it
 * the document picker's result (request 101).
 */
class MainActivity : FlutterActivity() {
    lateinit var plugin: BrarotroPlugin

    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        plugin = BrarotroPlugin(application)
        plugin.attachToActivity(flutterEngine.dartExecutor, this)
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == 101) {
            val uri = data?.data
            // A cancelled picker and a result without a URI both end in notifyFileNotSaved, so the
            // plugin always hears back about request 101.
            if (resultCode == RESULT_OK && uri != null) plugin.saveToUri(uri) else plugin.notifyFileNotSaved()
        }
    }
}

// Stand-in for the Flutter embedding's FlutterActivity (a host engine no registry serves): it makes a
// FlutterEngine on create, hands it to configureFlutterEngine, and to cleanUpFlutterEngine on destroy.
package io.flutter.embedding.android

import android.app.Activity
import android.os.Bundle
import io.flutter.embedding.engine.FlutterEngine

open class FlutterActivity : Activity() {
    var flutterEngine: FlutterEngine? = null
        private set

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        flutterEngine = FlutterEngine(this).also(::configureFlutterEngine)
    }

    open fun configureFlutterEngine(flutterEngine: FlutterEngine) {}

    open fun cleanUpFlutterEngine(flutterEngine: FlutterEngine) {}

    override fun onDestroy() {
        flutterEngine?.let(::cleanUpFlutterEngine)
        flutterEngine = null
        super.onDestroy()
    }
}

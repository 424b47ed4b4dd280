package com.almenix.absmedia

import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodChannel

/**
 * The app's single activity: joins the native bridges to the Flutter engine's channels.
 */
class MainActivity : FlutterActivity() {
    private var audioEngine: AudioEngineBridge? = null
    private var audioFx: AudioFxBridge? = null

    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)
        audioEngine = AudioEngineBridge(applicationContext).also { it.attach(flutterEngine) }
        audioFx = AudioFxBridge().also { it.attach(flutterEngine) }
        RingtoneBridge(applicationContext) { this }.attach(flutterEngine)
    }

    override fun cleanUpFlutterEngine(flutterEngine: FlutterEngine) {
        audioEngine?.detach()
        audioFx?.detach()
        // RingtoneBridge keeps no state; clearing its channel's handler detaches it.
        MethodChannel(flutterEngine.dartExecutor.binaryMessenger, RingtoneBridge.CHANNEL)
            .setMethodCallHandler(null)
        audioEngine = null
        audioFx = null
        super.cleanUpFlutterEngine(flutterEngine)
    }
}

/*
 * Sends listen on the events channel, then open with autoplay on the audio_engine channel, both
 * through the activity's binary messenger. It then pumps the main looper until a printer sets
 * done. Nothing is asserted.
 */
package com.almenix.absmedia

import android.os.Looper
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * The README's start: launches MainActivity and plays the Dart side. It opens the WAV file named
 * by -Dwav, plays it, and prints every reply and event until `completed` or `error`.
 */
@RunWith(RobolectricTestRunner::class)
class StartExample {
    @Test
    fun play() {
        val wav = System.getProperty("wav") ?: error("name a WAV file: -Dwav=/path/to/file.wav")
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val messenger = activity.flutterEngine.dartExecutor.binaryMessenger
        var done = false
        // Labels each output; a completed or error event, or any error reply, sets done.
        fun printer(what: String) = object : MethodChannel.Result {
            override fun success(result: Any?) {
                println("$what: $result")
                val event = (result as? Map<*, *>)?.get("event")
                if (event == "completed" || event == "error") done = true
            }

            override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {
                println("$what error: $errorCode $errorMessage")
                done = true
            }

            override fun notImplemented() = println("$what: not implemented")
        }
        messenger.send("com.example.absmedia/audio_engine_events", MethodCall("listen", null), printer("event"))
        messenger.send(
            "com.example.absmedia/audio_engine",
            MethodCall("open", mapOf("path" to wav, "autoplay" to true)),
            printer("open"),
        )
        // Each pass moves the main looper's clock on 120 ms and runs what is due; if no completed
        // or error ever arrives, this loop never ends.
        while (!done) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(120))
        activity.finish()
    }
}

/*
 * Connects Flutter's Dart side to AbsAudioEngine, using a method channel for commands and an event
 * channel for the engine's outgoing events. attach hands the context to the engine and registers
 * both channels on the engine's binary messenger. detach unregisters them and clears the engine's
 * sink. Each incoming call is dispatched by name to one engine method and answered with true, or
 * with an error if anything throws.
 */
package com.almenix.absmedia

import android.content.Context

import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

/**
 * Flutter bridge to the native [AbsAudioEngine]. Registers the method channel
 * and event channel on the engine's binary messenger.
 */
class AudioEngineBridge(private val context: Context) {

    private var methodChannel: MethodChannel? = null
    private var eventChannel: EventChannel? = null

    fun attach(engine: FlutterEngine) {
        // This runs before the channels exist, so no call can reach the engine before it has its
        // context.
        AbsAudioEngine.attachContext(context)

        val messenger = engine.dartExecutor.binaryMessenger

        MethodChannel(messenger, CHANNEL).also {
            it.setMethodCallHandler { call, result -> handleMethodCall(call, result) }
            methodChannel = it
        }

        EventChannel(messenger, EVENTS).also {
            it.setStreamHandler(object : EventChannel.StreamHandler {
                override fun onListen(arguments: Any?, events: EventChannel.EventSink) {
                    // The engine holds a sink only while Dart is listening, and onCancel sets it
                    // back to null.
                    AbsAudioEngine.setEventSink(events)
                }

                override fun onCancel(arguments: Any?) {
                    AbsAudioEngine.setEventSink(null)
                }
            })
            eventChannel = it
        }
    }

    fun detach() {
        // Clearing the handlers stops the messenger from routing calls or stream events to this
        // bridge after detach. Removing the stream handler does not cancel the stream, so the
        // engine's sink is cleared here as onCancel would.
        methodChannel?.setMethodCallHandler(null)
        methodChannel = null
        eventChannel?.setStreamHandler(null)
        AbsAudioEngine.setEventSink(null)
        eventChannel = null
    }

    @Suppress("UNCHECKED_CAST")
    private fun handleMethodCall(call: MethodCall, result: MethodChannel.Result) = runCatching {
        when (call.method) {
            "open" -> {
                val path = call.argument<String>("path")!!
                val autoplay = call.argument<Boolean>("autoplay") ?: true
                AbsAudioEngine.open(path, autoplay)
                result.success(true)
            }
            "play" -> { AbsAudioEngine.play(); result.success(true) }
            "pause" -> { AbsAudioEngine.pause(); result.success(true) }
            "stop" -> { AbsAudioEngine.stop(); result.success(true) }
            "seek" -> {
                // Dart integers may arrive as Int or Long, so they are read as Number and
                // converted. For example, ms 1500 becomes 1500L, and a missing value seeks to 0.
                val ms = (call.argument<Number>("ms"))?.toLong() ?: 0L
                AbsAudioEngine.seekTo(ms); result.success(true)
            }
            "setSpeed" -> {
                // A missing rate or pitch defaults to 1.0, and a missing percent below defaults to
                // 100.0.
                val rate = (call.argument<Number>("rate"))?.toFloat() ?: 1.0f
                val pitch = (call.argument<Number>("pitch"))?.toFloat() ?: 1.0f
                AbsAudioEngine.setSpeed(rate, pitch); result.success(true)
            }
            "setVolumeBoost" -> {
                AbsAudioEngine.setVolumeBoost((call.argument<Number>("percent"))?.toDouble() ?: 100.0)
                result.success(true)
            }
            "setRepeat" -> {
                AbsAudioEngine.setRepeat(call.argument<String>("mode") ?: "off")
                result.success(true)
            }
            "setDsp" -> {
                // Arguments that are not a map fall back to an empty map.
                @Suppress("UNCHECKED_CAST")
                AbsAudioEngine.setDsp(call.arguments as? Map<String, Any?> ?: emptyMap())
                result.success(true)
            }
            else -> result.notImplemented()
        }
    }.onFailure {
        result.error("engine_error", it.message, null)
    }

    companion object {
        /**
         * These names must equal the channel names used on the Dart side, or calls and events are
         * never routed to this bridge.
         */
        private const val CHANNEL = "com.example.absmedia/audio_engine"
        private const val EVENTS = "com.example.absmedia/audio_engine_events"
    }
}

/*
 * Runs a single ExoPlayer for a Flutter plugin, passes every decoded PCM buffer through one shared
 * DSP processor installed in the audio sink, and reports playback back over an event channel.
 * Callers must attach a context before open, because open builds the player lazily through ensure,
 * which also wires up the listener. Speed and pitch requests are clamped and debounced on the main
 * looper, then applied by runDeferred. For a loaded item, runDeferred tears down the player and
 * rebuilds it, restoring the item, position, play intent and repeat mode. Listener callbacks and a
 * 120 ms poll loop turn player state into maps of position, state, completion and error events,
 * posted on the main thread.
 */
package com.almenix.absmedia

import android.content.Context
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.util.Log
import androidx.media3.common.AudioAttributes
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.PlaybackParameters
import androidx.media3.common.Player
import androidx.media3.exoplayer.DefaultRenderersFactory
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.RenderersFactory
import androidx.media3.exoplayer.audio.AudioSink
import androidx.media3.exoplayer.audio.DefaultAudioSink
import androidx.media3.exoplayer.audio.DefaultAudioSink.DefaultAudioProcessorChain
import com.almenix.absmedia.dsp.DspConfig
import io.flutter.plugin.common.EventChannel

/**
 * Plays audio via Media3 ExoPlayer and runs [DspAudioProcessor] on the
 * decoded PCM.
 */
object AbsAudioEngine {
    private const val TAG = "absaudio"

    /**
     * One processor instance lives as long as the engine, and every player built by ensure gets a
     * sink wrapping this same object, which is why open and runDeferred request a reset after
     * building a player.
     */
    internal val dsp = DspAudioProcessor()
    /**
     * Set once by attachContext to the application context; ensure throws while it is still null.
     */
    private var appContext: Context? = null

    private var player: ExoPlayer? = null
    private val main = Handler(Looper.getMainLooper())
    /**
     * Target of every event posted by send; while it is null, send's success call does nothing.
     */
    private var eventSink: EventChannel.EventSink? = null
    /**
     * True while the poll loop should keep rescheduling itself; pollRunnable checks it, so a run
     * already queued exits after stopPolling.
     */
    private var polling = false

    /**
     * Requested speed and pitch, written by setSpeed. The applied pair below records what the
     * current player was last given, and runDeferred does nothing while both pairs match.
     */
    @Volatile private var targetRate = 1f
    @Volatile private var targetPitch = 1f
    private var appliedRate = 1f
    private var appliedPitch = 1f
    /**
     * The pending debounce runnable, kept so that a newer setSpeed call can remove it from the
     * handler.
     */
    private var speedApply: Runnable? = null

    /**
     * Only the first call has an effect, and it stores the application context rather than the
     * context passed in.
     */
    fun attachContext(context: Context) {
        if (appContext == null) appContext = context.applicationContext
    }

    fun setEventSink(sink: EventChannel.EventSink?) {
        eventSink = sink
    }

    /**
     * The new config goes straight to the shared processor; no player rebuild is involved.
     */
    fun setDsp(args: Map<String, Any?>) {
        dsp.setConfig(DspConfig.fromMap(args))
    }

    fun setVolumeBoost(db: Double) {
        // No-op.
    }

    /**
     * Both values are clamped to 0.25..4.0, so speed 5.0 becomes 4.0 and pitch 0.1 becomes 0.25. A
     * request that equals the current target after clamping returns without scheduling anything.
     */
    fun setSpeed(speed: Float, pitch: Float) {
        val s = speed.coerceIn(0.25f, 4.0f)
        val p = pitch.coerceIn(0.25f, 4.0f)
        if (s == targetRate && p == targetPitch) return
        targetRate = s
        targetPitch = p
        // Debounce: apply only once no further change arrives for 180 ms.
        speedApply?.let { main.removeCallbacks(it) }
        // Each call replaces the pending AudioEngineRunner, so calls at 0 ms and 100 ms leave only
        // the second one queued, and it fires at 280 ms.
        val r = AudioEngineRunner()
        speedApply = r
        main.postDelayed(r, 180)
    }

    @JvmStatic
    fun runDeferred() {
        // Without a player the targets stay pending; open applies them when it builds the next
        // player.
        val p = player ?: return
        if (targetRate == appliedRate && targetPitch == appliedPitch) return
        val cur = p.currentMediaItem
        if (cur == null || p.playbackState == Player.STATE_IDLE) {
            // Nothing loaded: no rebuild needed.
            p.setPlaybackParameters(PlaybackParameters(targetRate, targetPitch))
            appliedRate = targetRate
            appliedPitch = targetPitch
            return
        }
        // Rebuild the player and resume the same item at the same position and repeat mode.
        val resumeMs = p.currentPosition
        val wasPlaying = p.playWhenReady
        val repeatMode = p.repeatMode
        // The listener is removed first so the old player's teardown sends no events. Polling is
        // cleared because it reads whichever player the field holds; it restarts once the new
        // player reports that it is playing.
        p.removeListener(listener)
        p.release()
        player = null
        polling = false
        main.removeCallbacks(pollRunnable)
        // player is null here, so ensure builds a new ExoPlayer with a fresh sink around the same
        // dsp and attaches the listener.
        val rebuilt = ensure()
        rebuilt.setMediaItem(cur)
        rebuilt.prepare()
        // Parameters are set before playWhenReady is restored, so playback resumes with the new
        // rate and pitch already in place.
        rebuilt.setPlaybackParameters(PlaybackParameters(targetRate, targetPitch))
        rebuilt.seekTo(resumeMs)
        rebuilt.playWhenReady = wasPlaying
        rebuilt.repeatMode = repeatMode
        appliedRate = targetRate
        appliedPitch = targetPitch
        // Reset the DSP state for the new player.
        dsp.requestReset()
        // Sends the restored position at once instead of waiting for polling to restart.
        sendPosition()
    }

    /**
     * Always discards any existing player and builds a new one, even for the same path, so repeat
     * mode starts at ExoPlayer's default of off.
     */
    fun open(path: String, autoplay: Boolean) {
        player?.removeListener(listener)
        player?.release()
        player = null
        polling = false
        main.removeCallbacks(pollRunnable)

        val p = ensure()
        // Pending speed and pitch are applied directly and marked as applied, so a later
        // runDeferred finds both pairs equal and returns.
        p.setPlaybackParameters(PlaybackParameters(targetRate, targetPitch))
        appliedRate = targetRate
        appliedPitch = targetPitch
        // Reset the DSP state for the new player.
        dsp.requestReset()
        // A string containing :// is parsed as a URI, for example a content URI string. Anything
        // else, such as /sdcard/a.mp3, is treated as a file path and turned into a file URI.
        val uri = if (path.contains("://")) Uri.parse(path) else Uri.fromFile(java.io.File(path))
        p.setMediaItem(MediaItem.fromUri(uri))
        p.prepare()
        // With autoplay false the item is prepared but paused; a later play only sets
        // playWhenReady.
        p.playWhenReady = autoplay
        sendPosition()
        Log.i(TAG, "open $uri autoplay=$autoplay")
    }

    /**
     * Does nothing when no player exists. It only sets the intent; the resulting isPlaying change
     * reaches the listener, which sends events and drives polling.
     */
    fun play() {
        player?.playWhenReady = true
    }

    fun pause() {
        player?.playWhenReady = false
    }

    /**
     * Polling stops before the player stops, so no position events follow. The cleared item list
     * means a later runDeferred takes the no-rebuild branch.
     */
    fun stop() {
        stopPolling()
        player?.let {
            it.stop()
            it.clearMediaItems()
        }
        sendState()
    }

    /**
     * Position is sent straight away and reports whatever the player returns right after the seek
     * request.
     */
    fun seekTo(ms: Long) {
        player?.seekTo(ms)
        sendPosition()
    }

    /**
     * Unknown strings map to REPEAT_MODE_OFF. Without a player the call returns and the mode is
     * not remembered.
     */
    fun setRepeat(mode: String) {
        val p = player ?: return
        p.repeatMode = when (mode) {
            "one" -> Player.REPEAT_MODE_ONE
            "all" -> Player.REPEAT_MODE_ALL
            else -> Player.REPEAT_MODE_OFF
        }
    }

    /**
     * Nulls the field so a later open builds a new player through ensure; the DSP processor and
     * the context stay attached.
     */
    fun release() {
        stopPolling()
        player?.release()
        player = null
    }

    /**
     * Returns the existing player if there is one, otherwise builds one. open and runDeferred null
     * the field first to force a new build.
     */
    private fun ensure(): ExoPlayer {
        player?.let { return it }
        val ctx = appContext ?: throw IllegalArgumentException("AbsAudioEngine.attachContext not called")
        // setHandleAudioBecomingNoisy makes ExoPlayer pause when output becomes noisy, for example
        // when headphones are unplugged.
        val p = ExoPlayer.Builder(ctx, renderersFactory(ctx))
            .setHandleAudioBecomingNoisy(true)
            .build()
        // handleAudioFocus = true: Media3 requests and manages audio focus.
        p.setAudioAttributes(
            AudioAttributes.Builder().setContentType(C.AUDIO_CONTENT_TYPE_MUSIC).build(),
            true,
        )
        // WAKE_MODE_LOCAL keeps the CPU awake during playback and needs the WAKE_LOCK permission.
        p.setWakeMode(C.WAKE_MODE_LOCAL)
        p.addListener(listener)
        player = p
        Log.i(TAG, "ExoPlayer created")
        return p
    }

    /**
     * Overrides only sink construction. The float-output and playback-params flags ExoPlayer
     * passes in are forwarded unchanged, so the processor chain is the only difference from the
     * default sink.
     */
    private fun renderersFactory(context: Context): RenderersFactory {
        return object : DefaultRenderersFactory(context) {
            override fun buildAudioSink(
                ctx: Context,
                enableFloatOutput: Boolean,
                enableAudioOutputPlaybackParams: Boolean,
            ): AudioSink {
                // Wrap our DSP processor in ExoPlayer's default
                // sink so it sees the decoded PCM.
                return DefaultAudioSink.Builder(ctx)
                    .setAudioProcessorChain(DefaultAudioProcessorChain(dsp))
                    .setEnableFloatOutput(enableFloatOutput)
                    .setEnableAudioTrackPlaybackParams(enableAudioOutputPlaybackParams)
                    .build()
            }
        }
    }

    /**
     * The listener sends its events through send, so they reach Flutter on the main looper in the
     * order the callbacks ran.
     */
    private val listener = object : Player.Listener {
        // isPlaying is the only trigger for polling, so position updates run only while audio is
        // actually playing, not while buffering or paused.
        override fun onIsPlayingChanged(isPlaying: Boolean) {
            sendState()
            if (isPlaying) startPolling() else stopPolling()
        }

        override fun onPlaybackStateChanged(state: Int) {
            when (state) {
                Player.STATE_READY -> sendPosition()
                // STATE_ENDED sends completed without a final position; other states such as
                // buffering surface only through sendState.
                Player.STATE_ENDED -> send(mapOf("event" to "completed"))
            }
        }

        override fun onPlayerError(error: PlaybackException) {
            val code = error.errorCode
            // The name is used only in the log line; Flutter receives just the message text. Codes
            // at or above 1000000 are labelled custom, and any other unrecognised code is labelled
            // invalid.
            val name = when (code) {
                PlaybackException.ERROR_CODE_BEHIND_LIVE_WINDOW -> "ERROR_CODE_BEHIND_LIVE_WINDOW"
                PlaybackException.ERROR_CODE_BAD_VALUE -> "ERROR_CODE_BAD_VALUE"
                PlaybackException.ERROR_CODE_CONCURRENT_STREAM_LIMIT -> "ERROR_CODE_CONCURRENT_STREAM_LIMIT"
                PlaybackException.ERROR_CODE_CONTENT_ALREADY_PLAYING -> "ERROR_CODE_CONTENT_ALREADY_PLAYING"
                PlaybackException.ERROR_CODE_DECODER_INIT_FAILED -> "ERROR_CODE_DECODER_INIT_FAILED"
                PlaybackException.ERROR_CODE_DECODER_QUERY_FAILED -> "ERROR_CODE_DECODER_QUERY_FAILED"
                PlaybackException.ERROR_CODE_DECODING_FAILED -> "ERROR_CODE_DECODING_FAILED"
                PlaybackException.ERROR_CODE_DECODING_FORMAT_EXCEEDS_CAPABILITIES -> "ERROR_CODE_DECODING_FORMAT_EXCEEDS_CAPABILITIES"
                PlaybackException.ERROR_CODE_DECODING_FORMAT_UNSUPPORTED -> "ERROR_CODE_DECODING_FORMAT_UNSUPPORTED"
                PlaybackException.ERROR_CODE_DECODING_RESOURCES_RECLAIMED -> "ERROR_CODE_DECODING_RESOURCES_RECLAIMED"
                PlaybackException.ERROR_CODE_DISCONNECTED -> "ERROR_CODE_DISCONNECTED"
                PlaybackException.ERROR_CODE_DRM_CONTENT_ERROR -> "ERROR_CODE_DRM_CONTENT_ERROR"
                PlaybackException.ERROR_CODE_DRM_DEVICE_REVOKED -> "ERROR_CODE_DRM_DEVICE_REVOKED"
                PlaybackException.ERROR_CODE_DRM_DISALLOWED_OPERATION -> "ERROR_CODE_DRM_DISALLOWED_OPERATION"
                PlaybackException.ERROR_CODE_DRM_LICENSE_ACQUISITION_FAILED -> "ERROR_CODE_DRM_LICENSE_ACQUISITION_FAILED"
                PlaybackException.ERROR_CODE_DRM_LICENSE_EXPIRED -> "ERROR_CODE_DRM_LICENSE_EXPIRED"
                PlaybackException.ERROR_CODE_DRM_PROVISIONING_FAILED -> "ERROR_CODE_DRM_PROVISIONING_FAILED"
                PlaybackException.ERROR_CODE_DRM_SCHEME_UNSUPPORTED -> "ERROR_CODE_DRM_SCHEME_UNSUPPORTED"
                PlaybackException.ERROR_CODE_DRM_SYSTEM_ERROR -> "ERROR_CODE_DRM_SYSTEM_ERROR"
                PlaybackException.ERROR_CODE_DRM_UNSPECIFIED -> "ERROR_CODE_DRM_UNSPECIFIED"
                PlaybackException.ERROR_CODE_END_OF_PLAYLIST -> "ERROR_CODE_END_OF_PLAYLIST"
                PlaybackException.ERROR_CODE_AUDIO_TRACK_OFFLOAD_INIT_FAILED -> "ERROR_CODE_AUDIO_TRACK_OFFLOAD_INIT_FAILED"
                PlaybackException.ERROR_CODE_AUDIO_TRACK_OFFLOAD_WRITE_FAILED -> "ERROR_CODE_AUDIO_TRACK_OFFLOAD_WRITE_FAILED"
                PlaybackException.ERROR_CODE_AUDIO_TRACK_INIT_FAILED -> "ERROR_CODE_AUDIO_TRACK_INIT_FAILED"
                PlaybackException.ERROR_CODE_AUDIO_TRACK_WRITE_FAILED -> "ERROR_CODE_AUDIO_TRACK_WRITE_FAILED"
                PlaybackException.ERROR_CODE_FAILED_RUNTIME_CHECK -> "ERROR_CODE_FAILED_RUNTIME_CHECK"
                PlaybackException.ERROR_CODE_INVALID_STATE -> "ERROR_CODE_INVALID_STATE"
                PlaybackException.ERROR_CODE_IO_BAD_HTTP_STATUS -> "ERROR_CODE_IO_BAD_HTTP_STATUS"
                PlaybackException.ERROR_CODE_IO_CLEARTEXT_NOT_PERMITTED -> "ERROR_CODE_IO_CLEARTEXT_NOT_PERMITTED"
                PlaybackException.ERROR_CODE_IO_FILE_NOT_FOUND -> "ERROR_CODE_IO_FILE_NOT_FOUND"
                PlaybackException.ERROR_CODE_IO_INVALID_HTTP_CONTENT_TYPE -> "ERROR_CODE_IO_INVALID_HTTP_CONTENT_TYPE"
                PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_FAILED -> "ERROR_CODE_IO_NETWORK_CONNECTION_FAILED"
                PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_TIMEOUT -> "ERROR_CODE_IO_NETWORK_CONNECTION_TIMEOUT"
                PlaybackException.ERROR_CODE_IO_NO_PERMISSION -> "ERROR_CODE_IO_NO_PERMISSION"
                PlaybackException.ERROR_CODE_IO_READ_POSITION_OUT_OF_RANGE -> "ERROR_CODE_IO_READ_POSITION_OUT_OF_RANGE"
                PlaybackException.ERROR_CODE_IO_UNSPECIFIED -> "ERROR_CODE_IO_UNSPECIFIED"
                PlaybackException.ERROR_CODE_NOT_AVAILABLE_IN_REGION -> "ERROR_CODE_NOT_AVAILABLE_IN_REGION"
                PlaybackException.ERROR_CODE_NOT_SUPPORTED -> "ERROR_CODE_NOT_SUPPORTED"
                PlaybackException.ERROR_CODE_PARSING_CONTAINER_MALFORMED -> "ERROR_CODE_PARSING_CONTAINER_MALFORMED"
                PlaybackException.ERROR_CODE_PARSING_CONTAINER_UNSUPPORTED -> "ERROR_CODE_PARSING_CONTAINER_UNSUPPORTED"
                PlaybackException.ERROR_CODE_PARSING_MANIFEST_MALFORMED -> "ERROR_CODE_PARSING_MANIFEST_MALFORMED"
                PlaybackException.ERROR_CODE_PARSING_MANIFEST_UNSUPPORTED -> "ERROR_CODE_PARSING_MANIFEST_UNSUPPORTED"
                PlaybackException.ERROR_CODE_PARENTAL_CONTROL_RESTRICTED -> "ERROR_CODE_PARENTAL_CONTROL_RESTRICTED"
                PlaybackException.ERROR_CODE_PERMISSION_DENIED -> "ERROR_CODE_PERMISSION_DENIED"
                PlaybackException.ERROR_CODE_PREMIUM_ACCOUNT_REQUIRED -> "ERROR_CODE_PREMIUM_ACCOUNT_REQUIRED"
                PlaybackException.ERROR_CODE_REMOTE_ERROR -> "ERROR_CODE_REMOTE_ERROR"
                PlaybackException.ERROR_CODE_SETUP_REQUIRED -> "ERROR_CODE_SETUP_REQUIRED"
                PlaybackException.ERROR_CODE_SKIP_LIMIT_REACHED -> "ERROR_CODE_SKIP_LIMIT_REACHED"
                PlaybackException.ERROR_CODE_TIMEOUT -> "ERROR_CODE_TIMEOUT"
                PlaybackException.ERROR_CODE_AUTHENTICATION_EXPIRED -> "ERROR_CODE_AUTHENTICATION_EXPIRED"
                PlaybackException.ERROR_CODE_UNSPECIFIED -> "ERROR_CODE_UNSPECIFIED"
                PlaybackException.ERROR_CODE_VIDEO_FRAME_PROCESSING_FAILED -> "ERROR_CODE_VIDEO_FRAME_PROCESSING_FAILED"
                PlaybackException.ERROR_CODE_VIDEO_FRAME_PROCESSOR_INIT_FAILED -> "ERROR_CODE_VIDEO_FRAME_PROCESSOR_INIT_FAILED"
                else -> if (code >= 1000000) "custom error code" else "invalid error code"
            }
            Log.w(TAG, "player error: $name ${error.message}")
            // A null message is sent as an empty string, so the map never carries null.
            send(mapOf("event" to "error", "message" to (error.message ?: "")))
        }
    }

    /**
     * Always posts, even when already on the main thread, so events are delivered in order and
     * eventSink is read at delivery time.
     */
    private fun send(payload: Map<String, Any?>) {
        main.post { eventSink?.success(payload) }
    }

    /**
     * The flag stops a second loop from starting while one is already running.
     */
    private fun startPolling() {
        if (polling) return
        polling = true
        main.post(pollRunnable)
    }

    private fun stopPolling() {
        polling = false
        main.removeCallbacks(pollRunnable)
    }

    /**
     * Reposts itself every 120 ms while polling is true, which gives about eight position events
     * per second.
     */
    private val pollRunnable = object : Runnable {
        override fun run() {
            if (!polling) return
            sendPosition()
            main.postDelayed(this, 120)
        }
    }

    /**
     * An unknown duration (C.TIME_UNSET) is sent as 0, for example before a stream's length is
     * known. ms, dur and buffered are all in milliseconds.
     */
    private fun sendPosition() {
        val p = player ?: return
        send(
            mapOf(
                "event" to "pos",
                "ms" to p.currentPosition,
                "dur" to (if (p.duration == C.TIME_UNSET) 0L else p.duration),
                "buffered" to p.bufferedPosition,
            ),
        )
    }

    /**
     * buffering is derived from playbackState, so playing and buffering can both be false, for
     * example when paused.
     */
    private fun sendState() {
        val p = player ?: return
        send(
            mapOf(
                "event" to "state",
                "playing" to p.isPlaying,
                "buffering" to (p.playbackState == Player.STATE_BUFFERING),
            ),
        )
    }
}

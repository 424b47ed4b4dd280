/*
 * Drives the audio engine through its Flutter method channel and records each event map and every
 * byte buffer given to shadow AudioTracks. Each test writes a 16-bit 8 kHz WAV, opens it, advances
 * the main looper by hand and inspects the events or samples. The DSP processor and its config
 * parser are also tested on their own.
 */
package com.almenix.absmedia

import android.media.AudioFormat as TrackFormat
import android.os.Looper
import androidx.media3.common.audio.AudioProcessor.AudioFormat
import com.almenix.absmedia.dsp.DspConfig
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioTrack

@RunWith(RobolectricTestRunner::class)
class AbsAudioEngineTest {
    @get:Rule val temporaryFolder = TemporaryFolder()
    private val events = mutableListOf<Map<*, *>>()
    private val writes = mutableListOf<ByteArray>()
    private val trackListener = ShadowAudioTrack.OnAudioDataWrittenListener { _, data, _ -> writes += data }
    /**
     * call() reads this straight after send, so it relies on the reply arriving during send. A
     * null success would throw on !!.
     */
    private lateinit var reply: Any

    private fun result() = object : MethodChannel.Result {
        override fun success(result: Any?) { reply = result!! }
        override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) { reply = errorCode }
        override fun notImplemented() { reply = "notImplemented" }
    }

    private val messenger by lazy {
        Robolectric.buildActivity(MainActivity::class.java).setup().get().flutterEngine.dartExecutor.binaryMessenger
    }

    private fun call(method: String, arguments: Any? = null): Any {
        messenger.send("com.example.absmedia/audio_engine", MethodCall(method, arguments), result())
        return reply
    }

    @Before
    fun listen() {
        // Every success delivered to this Result is taken as one event map and appended in order.
        messenger.send("com.example.absmedia/audio_engine_events", MethodCall("listen", null), object : MethodChannel.Result {
            override fun success(result: Any?) { events += result as Map<*, *> }
            override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) = Unit
            override fun notImplemented() = Unit
        })
        ShadowAudioTrack.addAudioDataListener(trackListener)
    }

    @After
    fun release() {
        ShadowAudioTrack.removeAudioDataListener(trackListener)
        // AbsAudioEngine is reached without an instance. Its speed and DSP are put back to 1x and
        // neutral and given 200 ms of looper time before release, so the next test starts from
        // those.
        AbsAudioEngine.setSpeed(1f, 1f)
        AbsAudioEngine.setDsp(emptyMap())
        idle(200)
        AbsAudioEngine.release()
    }

    private fun idle(milliseconds: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(milliseconds))

    /** A 16-bit WAV at 8 kHz holding the interleaved samples. */
    private fun wavFile(samples: ShortArray, channels: Int = 2): String {
        // This builds a 44-byte header: the chunk size is 36 plus the data length, the fmt chunk
        // is 16 bytes of PCM at 8000 Hz, the byte rate is 8000 × 2 × channels (32000 for stereo)
        // and the block align is 2 bytes per channel.
        val data = ByteBuffer.allocate(samples.size * 2).order(ByteOrder.LITTLE_ENDIAN)
        samples.forEach { data.putShort(it) }
        val head = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN)
            .put("RIFF".toByteArray()).putInt(36 + data.capacity()).put("WAVEfmt ".toByteArray())
            .putInt(16).putShort(1).putShort(channels.toShort()).putInt(8000).putInt(8000 * 2 * channels)
            .putShort((2 * channels).toShort()).putShort(16).put("data".toByteArray()).putInt(data.capacity())
        return temporaryFolder.newFile().apply { writeBytes(head.array() + data.array()) }.path
    }

    private fun tone(frames: Int, amplitude: Double = 8000.0, rightGain: Double = 1.0) = ShortArray(frames * 2) {
        // it / 2 is the frame index, so both channels of a frame share one sine value and only the
        // right one is scaled by rightGain.
        val s = amplitude * Math.sin(it / 2 * 0.3)
        (if (it % 2 == 0) s else s * rightGain).toInt().toShort()
    }

    private fun played(): ShortArray {
        val all = writes.fold(ByteArray(0)) { a, b -> a + b }
        // The written bytes are read back as native-order 16-bit samples, so the result compares
        // directly with tone().
        val shorts = ByteBuffer.wrap(all).order(ByteOrder.nativeOrder()).asShortBuffer()
        return ShortArray(shorts.remaining()).also { shorts.get(it) }
    }

    private fun playThrough(samples: ShortArray, dsp: Map<String, Any?>): ShortArray {
        call("setDsp", dsp)
        call("open", mapOf("path" to wavFile(samples)))
        // At 8 kHz stereo there are 16 samples per millisecond, so samples.size / 16 is the file
        // length in ms. tone(1600) gives 3200 samples, which is 200 ms, so the wait is 500 ms.
        idle(samples.size / 16L + 300)
        return played()
    }

    @Test
    fun playsAFileThroughTheChannels() {
        // 4000 frames at 8 kHz is 500 ms, the dur that every position event must carry.
        assertEquals(true, call("open", mapOf("path" to wavFile(tone(4000)), "autoplay" to true)))
        idle(700)
        assertTrue(events.contains(mapOf("event" to "state", "playing" to true, "buffering" to false)))
        val positions = events.filter { it["event"] == "pos" }
        assertTrue(positions.all { it["dur"] == 500L } && positions.any { (it["ms"] as Long) in 1..499 })
        assertEquals(mapOf("event" to "completed"), events.first { it["event"] != "pos" && it["event"] != "state" })
        assertEquals(mapOf("event" to "state", "playing" to false, "buffering" to false), events.last())
    }

    @Test
    fun errorsReachTheCaller() {
        assertEquals("engine_error", call("open", mapOf("autoplay" to true)))
        assertEquals("notImplemented", call("rewind"))
        call("open", mapOf("path" to File(temporaryFolder.root, "missing.wav").path))
        idle(10)
        assertTrue((events.first { it["event"] == "error" }["message"] as String).contains("missing.wav"))
    }

    @Test
    fun setSpeedIsClampedDebouncedAndRebuildsAtThePosition() {
        call("open", mapOf("path" to wavFile(tone(16000))))
        idle(300)
        call("setSpeed", mapOf("rate" to 2.0))
        idle(100)
        call("setSpeed", mapOf("rate" to 5.0, "pitch" to 1.0))
        idle(170)
        // 640 bytes is 160 frames × 2 channels × 2 bytes. That is the unscaled size 270 ms after
        // the first setSpeed and 170 ms after the second.
        assertEquals(640, writes.last().size) // still 20 ms of 8 kHz stereo a tick
        val before = events.last { it["event"] == "pos" }["ms"] as Long
        val eventsBeforeRebuild = events.size
        idle(60)
        // 2560 is 4 × 640, so the rate of 5 was cut to 4 and applied between 170 and 230 ms after
        // the call.
        assertEquals(2560, writes.last().size) // clamped to 4x
        val positionsAfterRebuild = events.drop(eventsBeforeRebuild).filter { it["event"] == "pos" }.map { it["ms"] as Long }
        // Positions reported after the rebuild never fall below the last one before it, so
        // playback resumes where it was, not from the start.
        assertTrue(positionsAfterRebuild.isNotEmpty() && positionsAfterRebuild.all { it >= before })
        assertTrue(events.count { it["event"] == "completed" } == 0)
    }

    @Test
    fun repeatStartsOverUntilSwitchedOff() {
        // 800 frames is 100 ms, or 50 ms at rate 2, so 500 ms covers several passes without a
        // completed event while repeat is one.
        call("open", mapOf("path" to wavFile(tone(800))))
        call("setRepeat", mapOf("mode" to "one"))
        call("setSpeed", mapOf("rate" to 2.0))
        idle(500)
        assertFalse(events.any { it["event"] == "completed" })
        call("setRepeat", mapOf("mode" to "off"))
        idle(200)
        assertTrue(events.any { it["event"] == "completed" })
    }

    @Test
    fun neutralDspPlaysTheSamplesUnchanged() {
        val samples = tone(1600)
        assertArrayEquals(samples, playThrough(samples, emptyMap()))
    }

    @Test
    fun bassBoostChangesTheSamples() {
        // 1650 = 10 × 160 + 50, so the final tick carries 50 frames.
        val samples = tone(1650) // the last 20 ms tick is shorter than the ones before it
        val out = playThrough(samples, mapOf("bassEnabled" to true, "bassPercent" to 100))
        assertFalse(samples.contentEquals(out))
        assertEquals(samples.size, out.size)
    }

    @Test
    fun monoMakesBothChannelsEqual() {
        val out = playThrough(tone(1600, rightGain = 0.2), mapOf("monoMix" to true))
        assertTrue(out.indices.step(2).all { out[it] == out[it + 1] })
    }

    @Test
    fun limiterAndSoftClipKeepALoudInputUnderFullScale() {
        // A full-scale input with +12 dB of loudness and a volume boost of 200 must stay below
        // 32500. It must still exceed 25000, so it is held back rather than flattened.
        val out = playThrough(tone(1600, amplitude = 32767.0), mapOf("loudnessGainDb" to 12.0, "volumeBoost" to 200))
        assertTrue(out.all { Math.abs(it.toInt()) < 32500 })
        assertTrue(out.any { Math.abs(it.toInt()) > 25000 })
    }

    @Test
    fun otherEncodingsPassThrough() {
        val dsp = DspAudioProcessor()
        dsp.setConfig(DspConfig.fromMap(mapOf("monoMix" to true, "loudnessGainDb" to 6.0)))
        dsp.configure(AudioFormat(8000, 2, TrackFormat.ENCODING_PCM_FLOAT))
        // The buffer holds the 64 bytes 0..63, flipped for reading. A duplicate is queued so that
        // input keeps its own position for the equality check.
        val input = ByteBuffer.allocate(64).apply { for (i in 0 until 64) put(i.toByte()) }.flip() as ByteBuffer
        dsp.queueInput(input.duplicate())
        val out = dsp.getOutput()
        // With float encoding the processor hands the bytes back untouched, although mono and gain
        // are set.
        assertEquals(input, out)
    }

    @Test
    fun dspConfigFromMapFallsBackAndPads() {
        val empty = DspConfig.fromMap(emptyMap())
        assertTrue(empty.isNeutral())
        assertEquals(100.0, empty.volumeBoost, 0.0)
        assertEquals(0.85f, empty.reverbRoomsize)
        // The string "true" is not read as true, the unparseable "x" becomes 0.0 and the string
        // "9" leaves bassPercent at 0. The three gains are padded with zeros to ten.
        val cfg = DspConfig.fromMap(mapOf("eqEnabled" to "true", "eqGainsDb" to listOf(3, "x", 1.5), "bassPercent" to "9"))
        assertFalse(cfg.eqEnabled)
        assertArrayEquals(doubleArrayOf(3.0, 0.0, 1.5, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0), cfg.eqGainsDb, 0.0)
        assertEquals(0.0, cfg.bassPercent, 0.0)
        // Twelve gains are cut to ten.
        assertEquals(10, DspConfig.fromMap(mapOf("eqGainsDb" to List(12) { 1 })).eqGainsDb.size)
    }
}

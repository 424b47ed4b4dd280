package com.almenix.absmedia

import android.media.audiofx.*
import io.flutter.plugin.common.*
import java.nio.*
import java.util.Optional
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.annotation.*
import org.robolectric.shadows.*

// Sends as the Dart side would; returns the reply, an error as "code:message".
fun BinaryMessenger.call(ch: String, m: String, a: Any? = null): Any? {
    var v: Any? = null
    send(ch, MethodCall(m, a), object : MethodChannel.Result {
        override fun success(r: Any?) { v = r }
        override fun error(c: String, s: String?, d: Any?) { v = "$c:$s" }
        override fun notImplemented() { v = "notImplemented" }
    })
    return v
}

fun act() = Robolectric.buildActivity(MainActivity::class.java).setup().get()
private fun Any.f(n: String): Any? = javaClass.getDeclaredField(n).let { it.isAccessible = true; it[this] }

private fun buf(vararg v: Number): ByteBuffer = ByteBuffer.allocate(4 * v.size).order(ByteOrder.nativeOrder())
    .apply { v.forEach { if (it is Short) putShort(it) else putInt(it.toInt()) }; flip() }

// The device: parameter defaults, keyed by the parameter ints.
open class Dev(private val d: Map<List<Int>, ByteBuffer>) : ShadowAudioEffect() {
    override fun getDefaultParameter(p: ByteBuffer): Optional<ByteBuffer> =
        Optional.ofNullable(d[List(p.limit() / 4) { p.order(ByteOrder.nativeOrder()).getInt(it * 4) }])
}

private fun band(b: Int, lo: Int, hi: Int, c: Int) =
    listOf(listOf(4, b) to buf(lo * 1000, hi * 1000), listOf(3, b) to buf(c * 1000))

// Bands (Hz): 30..130 holds 32, 64, 125; 600..900 none, its centre 750 as near 500 as 1000;
// 260..400 none, centre 330 nearest 250; 1500..20000 holds 2000..16000. Levels ±1500 mB.
@Implements(Equalizer::class)
class DevEq : Dev(mapOf(listOf(0) to buf(4.toShort()), listOf(7) to buf(0.toShort()),
    listOf(1) to buf((-1500).toShort(), 1500.toShort())) +
    band(0, 30, 130, 80) + band(1, 600, 900, 750) + band(2, 260, 400, 330) + band(3, 1500, 20000, 6000))

@Implements(Virtualizer::class)
class DevVirt : Dev(mapOf(listOf(0) to buf(1)))

@Implements(BassBoost::class)
class DevBass : Dev(mapOf(listOf(0) to buf(1)))

@Implements(BassBoost::class)
class NoBass { @Implementation fun __constructor__(p: Int, s: Int): Unit = throw UnsupportedOperationException("none") }

@Implements(EnvironmentalReverb::class)
class NoEnv { @Implementation fun __constructor__(p: Int, s: Int): Unit = throw UnsupportedOperationException("none") }

private val ON = mapOf("equalizerEnabled" to true, "equalizerBandGainsMb" to List(10) { 100 },
    "virtualizerEnabled" to true, "virtualizerStrength" to 600, "bassBoostEnabled" to true,
    "bassBoostStrength" to 300, "reverbEnabled" to true, "reverbRoomLevelMb" to -2000,
    "reverbDecayTimeMs" to 3000, "reverbLevelMb" to -500, "reverbDiffusion" to 700,
    "reverbDensity" to 800, "reverbLegacyPreset" to 9, "loudnessEnabled" to true, "loudnessGainMb" to 1200)

private val FX = listOf("equalizer", "virtualizer", "bassBoost", "envReverb", "loudness")

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [DevEq::class, DevVirt::class, DevBass::class])
class AudioFxBridgeTest {
    private val a = act()
    private val b = a.f("audioFx")!!
    private fun fx(m: String, x: Any? = null) = a.flutterEngine.dartExecutor.call(AudioFxBridge.CHANNEL, m, x)
    private fun apply(m: Map<String, Any>) = fx("apply", m)
    private fun <T> e(n: String) = b.f(n) as T
    private fun eq() = List(4) { e<Equalizer>("equalizer").getBandLevel(it.toShort()).toInt() }
    private fun values(): List<Int> = e<EnvironmentalReverb>("envReverb").run {
        listOf(e<Virtualizer>("virtualizer").roundedStrength, e<BassBoost>("bassBoost").roundedStrength, roomLevel,
            decayTime, reverbLevel, diffusion, density, e<LoudnessEnhancer>("loudness").targetGain).map { it.toInt() }
    }

    @Test fun applyDrivesEveryEffectAndReleaseReleasesAll() {
        assertEquals(true, apply(ON))
        val all = FX.map { e<AudioEffect>(it) }
        assertTrue(all.all { it.enabled } && b.f("presetReverb") == null)
        assertEquals(List(4) { 100 }, eq())
        assertEquals(listOf(600, 300, -2000, 3000, -500, 700, 800, 1200), values())
        assertEquals(true, fx("release"))
        all.forEach { assertThrows(IllegalStateException::class.java) { it.enabled } }
    }

    @Test fun disabledEffectsAreNeverMadeAndSwitchedOffWhenMade() {
        apply(mapOf())
        assertTrue(FX.all { b.f(it) == null })
        apply(ON)
        val all = FX.map { e<AudioEffect>(it) }
        apply(mapOf())
        assertTrue(all.none { it.enabled })
    }

    @Test fun equalizerAveragesBandsElseTakesNearestAndClamps() {
        apply(mapOf("equalizerEnabled" to true,
            "equalizerBandGainsMb" to listOf(300, -100, -301, 7, 900, -5000, -2000, -2000, -2000, -2000)))
        // -101 / 3 truncates; the tie keeps 500 Hz; -2000 clamps.
        assertEquals(listOf(-33, 900, 7, -1500), eq())
    }

    @Test fun strengthsReverbAndGainAreClamped() {
        apply(ON + mapOf("virtualizerStrength" to 1500, "bassBoostStrength" to -5, "reverbRoomLevelMb" to -9500,
            "reverbDecayTimeMs" to 25000, "reverbLevelMb" to 3000, "reverbDiffusion" to 2000,
            "reverbDensity" to -1, "loudnessGainMb" to 9000))
        assertEquals(listOf(1000, 0, -9000, 20000, 2000, 1000, 0, 4000), values())
        apply(ON + mapOf("reverbRoomLevelMb" to 5, "reverbDecayTimeMs" to 1, "reverbLevelMb" to -9001, "loudnessGainMb" to -1))
        assertEquals(listOf(0, 100, -9000, 0), values().slice(listOf(2, 3, 4, 7)))
    }

    @Test @Config(shadows = [NoBass::class, NoEnv::class])
    fun unmakeableEffectsAreLoggedAndSkippedAndReverbFallsBackToPreset() {
        assertEquals(true, apply(ON))
        assertNull(b.f("bassBoost"))
        assertTrue(ShadowLog.getLogsForTag("audiofx").any { it.msg.startsWith("bassBoost create/apply failed") })
        val p = e<PresetReverb>("presetReverb")
        assertEquals(listOf(true, 6, true), listOf(p.enabled, p.preset.toInt(), e<LoudnessEnhancer>("loudness").enabled))
        apply(mapOf())
        assertFalse(p.enabled)
    }

    @Test fun errorReplies() {
        assertEquals("audiofx_failed", apply(mapOf("equalizerEnabled" to "yes")).toString().substringBefore(':'))
        assertEquals("notImplemented", fx("reset"))
    }
}

/*
 * Tests AudioFxBridge through the audiofx channel of a started MainActivity. Robolectric shadows
 * report a device's equalizer, virtualizer and bass boost defaults, and in one test some effect
 * constructors throw. Each test sends apply with a settings map and reads the bridge's private
 * effect fields by reflection. It then checks which effects exist, whether they are enabled and
 * which values they hold after clamping and band mapping.
 */
package com.almenix.absmedia

import android.media.audiofx.AudioEffect
import android.media.audiofx.BassBoost
import android.media.audiofx.EnvironmentalReverb
import android.media.audiofx.Equalizer
import android.media.audiofx.LoudnessEnhancer
import android.media.audiofx.PresetReverb
import android.media.audiofx.Virtualizer
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.Optional
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowAudioEffect
import org.robolectric.shadows.ShadowLog

/**
 * Looks the field up only among those declared by the receiver's runtime class, so inherited
 * fields are not found.
 */
private fun Any.privateField(name: String): Any? =
    javaClass.getDeclaredField(name).let { it.isAccessible = true; it[this] }

/** A parameter value as the effect engine hands it over: a Short takes two bytes, other numbers four. */
private fun parameterValue(vararg numbers: Number): ByteBuffer = ByteBuffer.allocate(4 * numbers.size)
    .order(ByteOrder.nativeOrder())
    .apply { numbers.forEach { if (it is Short) putShort(it) else putInt(it.toInt()) }; flip() }

// The device: its effect's parameter defaults, keyed by the parameter ints.
open class DeviceEffect(private val parameterDefaults: Map<List<Int>, ByteBuffer>) : ShadowAudioEffect() {
    /**
     * The parameter buffer is read as native-order ints, one per four bytes, and that list is the
     * lookup key. An unknown key yields an empty Optional.
     */
    override fun getDefaultParameter(parameter: ByteBuffer): Optional<ByteBuffer> {
        val parameterInts = List(parameter.limit() / 4) { parameter.order(ByteOrder.nativeOrder()).getInt(it * 4) }
        return Optional.ofNullable(parameterDefaults[parameterInts])
    }
}

/** One equalizer band's frequency range and centre, given in Hz and reported in mHz. */
private fun equalizerBand(band: Int, lowHz: Int, highHz: Int, centreHz: Int) = listOf(
    listOf(Equalizer.PARAM_BAND_FREQ_RANGE, band) to parameterValue(lowHz * 1000, highHz * 1000),
    listOf(Equalizer.PARAM_CENTER_FREQ, band) to parameterValue(centreHz * 1000),
)

// Bands (Hz): 30..130 holds 32, 64, 125; 600..900 none, its centre 750 as near 500 as 1000;
// 260..400 none, centre 330 nearest 250; 1500..20000 holds 2000..16000. Levels ±1500 mB.
@Implements(Equalizer::class)
class DeviceEqualizer : DeviceEffect(
    mapOf(
        listOf(Equalizer.PARAM_NUM_BANDS) to parameterValue(4.toShort()),
        listOf(Equalizer.PARAM_GET_NUM_OF_PRESETS) to parameterValue(0.toShort()),
        listOf(Equalizer.PARAM_LEVEL_RANGE) to parameterValue((-1500).toShort(), 1500.toShort()),
    ) + equalizerBand(0, 30, 130, 80) + equalizerBand(1, 600, 900, 750) +
        equalizerBand(2, 260, 400, 330) + equalizerBand(3, 1500, 20000, 6000),
)

/**
 * Answers the strength-supported query with 1; the bass boost below does the same.
 */
@Implements(Virtualizer::class)
class DeviceVirtualizer : DeviceEffect(mapOf(listOf(Virtualizer.PARAM_STRENGTH_SUPPORTED) to parameterValue(1)))

@Implements(BassBoost::class)
class DeviceBassBoost : DeviceEffect(mapOf(listOf(BassBoost.PARAM_STRENGTH_SUPPORTED) to parameterValue(1)))

// Devices that can't make the effect: its constructor throws.
@Implements(BassBoost::class)
class UnmakeableBassBoost {
    // Replacing the constructor with one that throws makes every attempt to create this effect
    // fail.
    @Implementation
    fun __constructor__(priority: Int, audioSession: Int): Unit = throw UnsupportedOperationException("none")
}

@Implements(EnvironmentalReverb::class)
class UnmakeableEnvironmentalReverb {
    @Implementation
    fun __constructor__(priority: Int, audioSession: Int): Unit = throw UnsupportedOperationException("none")
}

/**
 * Turns on every effect with in-range values. While the environmental reverb can be made, the
 * first test expects no preset reverb despite reverbLegacyPreset.
 */
private val EVERY_EFFECT_ON = mapOf("equalizerEnabled" to true, "equalizerBandGainsMb" to List(10) { 100 },
    "virtualizerEnabled" to true, "virtualizerStrength" to 600, "bassBoostEnabled" to true,
    "bassBoostStrength" to 300, "reverbEnabled" to true, "reverbRoomLevelMb" to -2000,
    "reverbDecayTimeMs" to 3000, "reverbLevelMb" to -500, "reverbDiffusion" to 700,
    "reverbDensity" to 800, "reverbLegacyPreset" to 9, "loudnessEnabled" to true, "loudnessGainMb" to 1200)

// The bridge's fields of the effects that EVERY_EFFECT_ON makes.
private val EFFECT_FIELDS = listOf("equalizer", "virtualizer", "bassBoost", "envReverb", "loudness")

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [DeviceEqualizer::class, DeviceVirtualizer::class, DeviceBassBoost::class])
class AudioFxBridgeTest {
    // Each test starts its own activity, and the bridge is taken from that activity's audioFx
    // field.
    private val activity = startMainActivity()
    private val audioFxBridge = activity.privateField("audioFx")!!

    private fun callAudioFx(method: String, arguments: Any? = null) =
        activity.flutterEngine.dartExecutor.callAsDartSide(AudioFxBridge.CHANNEL, method, arguments)

    private fun applySettings(settings: Map<String, Any>) = callAudioFx("apply", settings)

    private fun <T> effect(field: String) = audioFxBridge.privateField(field) as T

    private fun equalizerBandLevels() = List(4) { effect<Equalizer>("equalizer").getBandLevel(it.toShort()).toInt() }

    // Virtualizer and bass strengths, the reverb's room level, decay, level, diffusion and density, loudness gain.
    private fun effectValues(): List<Int> = effect<EnvironmentalReverb>("envReverb").run {
        // Reads the reverb through run and the other effects by field, in the order the expected
        // lists use.
        listOf(effect<Virtualizer>("virtualizer").roundedStrength, effect<BassBoost>("bassBoost").roundedStrength,
            roomLevel, decayTime, reverbLevel, diffusion, density, effect<LoudnessEnhancer>("loudness").targetGain)
            .map { it.toInt() }
    }

    @Test fun applyDrivesEveryEffectAndReleaseReleasesAll() {
        assertEquals(true, applySettings(EVERY_EFFECT_ON))
        val effects = EFFECT_FIELDS.map { effect<AudioEffect>(it) }
        // All five effects are enabled, and no preset reverb is made alongside the environmental
        // one.
        assertTrue(effects.all { it.enabled } && audioFxBridge.privateField("presetReverb") == null)
        // Every gain is 100, so each device band ends at 100 whether it averages gains or picks
        // the nearest one.
        assertEquals(List(4) { 100 }, equalizerBandLevels())
        assertEquals(listOf(600, 300, -2000, 3000, -500, 700, 800, 1200), effectValues())
        assertEquals(true, callAudioFx("release"))
        // After release, reading enabled on any old effect throws IllegalStateException, which
        // shows that each one was released.
        effects.forEach { assertThrows(IllegalStateException::class.java) { it.enabled } }
    }

    @Test fun disabledEffectsAreNeverMadeAndSwitchedOffWhenMade() {
        applySettings(mapOf())
        // An empty map creates no effect at all.
        assertTrue(EFFECT_FIELDS.all { audioFxBridge.privateField(it) == null })
        applySettings(EVERY_EFFECT_ON)
        val effects = EFFECT_FIELDS.map { effect<AudioEffect>(it) }
        applySettings(mapOf())
        // A later empty map switches the existing effects off instead of leaving them on; the test
        // kept them from before.
        assertTrue(effects.none { it.enabled })
    }

    @Test fun equalizerAveragesBandsElseTakesNearestAndClamps() {
        // The ten gains go to 32, 64, 125, 250 and 500 Hz and 1, 2, 4, 8 and 16 kHz. Band 0
        // averages the first three, band 1 takes 900 at 500 Hz, band 2 takes 7 at 250 Hz and band
        // 3 averages four -2000s.
        applySettings(mapOf("equalizerEnabled" to true,
            "equalizerBandGainsMb" to listOf(300, -100, -301, 7, 900, -5000, -2000, -2000, -2000, -2000)))
        // -101 / 3 truncates; the tie keeps 500 Hz; -2000 clamps.
        assertEquals(listOf(-33, 900, 7, -1500), equalizerBandLevels())
    }

    @Test fun strengthsReverbAndGainAreClamped() {
        applySettings(EVERY_EFFECT_ON + mapOf("virtualizerStrength" to 1500, "bassBoostStrength" to -5,
            "reverbRoomLevelMb" to -9500, "reverbDecayTimeMs" to 25000, "reverbLevelMb" to 3000,
            "reverbDiffusion" to 2000, "reverbDensity" to -1, "loudnessGainMb" to 9000))
        // Upper and lower bounds seen here: strengths run from 0 to 1000, room level bottoms at
        // -9000, decay tops at 20000, reverb level tops at 2000, diffusion and density run from 0
        // to 1000, and loudness gain tops at 4000.
        assertEquals(listOf(1000, 0, -9000, 20000, 2000, 1000, 0, 4000), effectValues())
        applySettings(EVERY_EFFECT_ON + mapOf("reverbRoomLevelMb" to 5, "reverbDecayTimeMs" to 1,
            "reverbLevelMb" to -9001, "loudnessGainMb" to -1))
        // From the other side, room level tops at 0, decay bottoms at 100, reverb level bottoms at
        // -9000 and loudness gain bottoms at 0.
        assertEquals(listOf(0, 100, -9000, 0), effectValues().slice(listOf(2, 3, 4, 7)))
    }

    @Test @Config(shadows = [UnmakeableBassBoost::class, UnmakeableEnvironmentalReverb::class])
    fun unmakeableEffectsAreLoggedAndSkippedAndReverbFallsBackToPreset() {
        // The creation failures are not reported to the caller; apply still replies true.
        assertEquals(true, applySettings(EVERY_EFFECT_ON))
        assertNull(audioFxBridge.privateField("bassBoost"))
        assertTrue(ShadowLog.getLogsForTag("audiofx").any { it.msg.startsWith("bassBoost create/apply failed") })
        val presetReverb = effect<PresetReverb>("presetReverb")
        // Given reverbLegacyPreset 9, the preset reverb reads back preset 6. Loudness is still
        // enabled after the bass boost failed.
        assertEquals(listOf(true, 6, true),
            listOf(presetReverb.enabled, presetReverb.preset.toInt(), effect<LoudnessEnhancer>("loudness").enabled))
        applySettings(mapOf())
        assertFalse(presetReverb.enabled)
    }

    @Test fun errorReplies() {
        // A non-boolean equalizerEnabled makes the call fail with code audiofx_failed, taken from
        // the "code:message" reply.
        assertEquals("audiofx_failed", applySettings(mapOf("equalizerEnabled" to "yes")).toString().substringBefore(':'))
        assertEquals("notImplemented", callAudioFx("reset"))
    }
}

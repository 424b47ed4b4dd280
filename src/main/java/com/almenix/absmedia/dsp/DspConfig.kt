/*
 * Turns a loosely typed settings map, as decoded from a platform channel, into a fixed set of
 * typed DSP settings. Missing or wrongly typed entries fall back to per-field defaults. Those
 * defaults are the same values held by NEUTRAL, so an empty map yields a config equal to it field
 * for field. isNeutral and the two `*Active` properties decide from these fields whether any
 * processing would change the audio.
 */
package com.almenix.absmedia.dsp

import kotlin.math.abs

/**
 * Only a real Boolean `true` counts; a missing key, null or the string "true" all read as false.
 */
private fun Map<String, Any?>.readBoolean(key: String): Boolean = this[key] as? Boolean ?: false
/**
 * Accepts any Number, so an Int such as 100 from the map becomes 100.0; non-numbers use the
 * default.
 */
private fun Map<String, Any?>.readDouble(key: String, default: Double): Double =
    (this[key] as? Number)?.toDouble() ?: default
private fun Map<String, Any?>.readFloat(key: String, default: Float): Float =
    (this[key] as? Number)?.toFloat() ?: default

/**
 * Immutable snapshot of the DSP settings.
 */
class DspConfig(
    val eqEnabled: Boolean,
    val eqGainsDb: DoubleArray,
    val bassEnabled: Boolean,
    val bassPercent: Double,
    val threeDEnabled: Boolean,
    val threeDSpeedHz: Double,
    val crossfeedEnabled: Boolean,
    val crossfeedIntensity: Double,
    val reverbEnabled: Boolean,
    val reverbRoomsize: Float,
    val reverbDamp: Float,
    val reverbWet: Float,
    val loudnessGainDb: Double,
    val volumeBoost: Double,
    val monoMix: Boolean,
) {
    val bassActive get() = bassEnabled && bassPercent > 0.0
    /**
     * Gains within ±0.05 dB count as flat, so ten bands of 0.04 leave the EQ inactive even when
     * enabled.
     */
    val eqActive get() = eqEnabled && eqGainsDb.any { abs(it) > 0.05 }

    /**
     * A positive loudness gain counts as a change, and so does NaN because the `<=` comparison
     * fails for it; negative values count as neutral. volumeBoost must be exactly 100.0. Reverb
     * amounts, crossfeed intensity and threeDSpeedHz are ignored here; only their enable flags
     * matter.
     */
    fun isNeutral(): Boolean = !(
        eqActive ||
            bassActive ||
            threeDEnabled ||
            crossfeedEnabled ||
            reverbEnabled ||
            !(loudnessGainDb <= 0.0) ||
            volumeBoost != 100.0 ||
            monoMix
        )

    companion object {
        val NEUTRAL = DspConfig(
            eqEnabled = false,
            eqGainsDb = DoubleArray(10) { 0.0 },
            bassEnabled = false,
            bassPercent = 0.0,
            threeDEnabled = false,
            threeDSpeedHz = 0.16,
            crossfeedEnabled = false,
            crossfeedIntensity = 0.0,
            reverbEnabled = false,
            reverbRoomsize = 0.85f,
            reverbDamp = 0.5f,
            reverbWet = 0.0f,
            loudnessGainDb = 0.0,
            volumeBoost = 100.0,
            monoMix = false,
        )

        fun fromMap(m: Map<String, Any?>): DspConfig {
            // The result always has ten bands: a shorter list is padded with 0.0, extra entries
            // are dropped, and non-numeric entries become 0.0.
            val gains = (m["eqGainsDb"] as? List<*>)
            val gainsArray = DoubleArray(10) { i ->
                (gains?.getOrNull(i) as? Number)?.toDouble() ?: 0.0
            }
            return DspConfig(
                eqEnabled = m.readBoolean("eqEnabled"),
                eqGainsDb = gainsArray,
                bassEnabled = m.readBoolean("bassEnabled"),
                bassPercent = m.readDouble("bassPercent", 0.0),
                threeDEnabled = m.readBoolean("threeDEnabled"),
                threeDSpeedHz = m.readDouble("threeDSpeedHz", 0.16),
                crossfeedEnabled = m.readBoolean("crossfeedEnabled"),
                crossfeedIntensity = m.readDouble("crossfeedIntensity", 0.0),
                reverbEnabled = m.readBoolean("reverbEnabled"),
                reverbRoomsize = m.readFloat("reverbRoomsize", 0.85f),
                reverbDamp = m.readFloat("reverbDamp", 0.5f),
                reverbWet = m.readFloat("reverbWet", 0.0f),
                loudnessGainDb = m.readDouble("loudnessGainDb", 0.0),
                volumeBoost = m.readDouble("volumeBoost", 100.0),
                monoMix = m.readBoolean("monoMix"),
            )
        }
    }
}

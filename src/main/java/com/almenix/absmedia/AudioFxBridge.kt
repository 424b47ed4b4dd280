/*
 * Connects a Flutter MethodChannel to Android audio effects on output mix session 0. attach
 * installs a handler: "apply" reads the call's arguments and passes them in turn through the
 * equalizer, virtualizer, bass boost, reverb and loudness appliers, and "release" frees every
 * effect. Each effect is built lazily the first time it is enabled and stored in a field. Later
 * calls reuse that instance, and turning an effect off only disables it. Only releaseAll, reached
 * through "release" or detach, frees the effects and nulls the fields, so the next "apply" builds
 * fresh ones.
 */
package com.almenix.absmedia

import android.media.audiofx.BassBoost
import android.media.audiofx.EnvironmentalReverb
import android.media.audiofx.Equalizer
import android.media.audiofx.LoudnessEnhancer
import android.media.audiofx.PresetReverb
import android.media.audiofx.Virtualizer
import android.util.Log
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

/**
 * Native Android audio-effects bridge over MethodChannel.
 *
 * Drives Equalizer, Virtualizer, BassBoost, EnvironmentalReverb,
 * PresetReverb and LoudnessEnhancer on the global output mix. If a
 * device's HAL doesn't back an effect, we just log and continue with
 * whichever effects did attach.
 */
class AudioFxBridge {
    /**
     * Set by attach and cleared by detach. detach clears the handler before dropping the
     * reference, so no call can reach a bridge whose effects were already released.
     */
    private var channel: MethodChannel? = null

    private var equalizer: Equalizer? = null
    private var virtualizer: Virtualizer? = null
    private var bassBoost: BassBoost? = null
    // EnvironmentalReverb is tried first; PresetReverb is the fallback
    // if it fails.
    private var envReverb: EnvironmentalReverb? = null
    private var presetReverb: PresetReverb? = null
    private var loudness: LoudnessEnhancer? = null

    fun attach(engine: FlutterEngine) {
        channel = MethodChannel(engine.dartExecutor.binaryMessenger, CHANNEL).also {
            // Each per-effect applier catches its own errors. Failures that reach this catch come
            // from code outside those try blocks, such as reading the call's arguments, and are
            // reported to Dart as "audiofx_failed" with the throwable's message or "unknown".
            it.setMethodCallHandler { call, result ->
                try {
                    when (call.method) {
                        "apply" -> {
                            apply(call)
                            result.success(true)
                        }
                        "release" -> {
                            releaseAll()
                            result.success(true)
                        }
                        else -> result.notImplemented()
                    }
                } catch (t: Throwable) {
                    Log.w(TAG, "apply failed at top level: ${t.javaClass.simpleName}: ${t.message}")
                    result.error("audiofx_failed", t.message ?: "unknown", null)
                }
            }
        }
    }

    /**
     * releaseAll runs first, so effects are freed even if a call is still pending on the channel.
     */
    fun detach() {
        releaseAll()
        channel?.setMethodCallHandler(null)
        channel = null
    }

    private fun apply(call: MethodCall) {
        // EQ
        val eqEnabled = call.argument<Boolean>("equalizerEnabled") ?: false
        // A missing list becomes ten zero gains. A list must still hold at least one entry per
        // isoFreqsHz index, because applyEqualizer indexes it by those positions.
        val bandsMb = call.argument<List<Int>>("equalizerBandGainsMb")?.toIntArray()
            ?: IntArray(NUM_BANDS_ISO)
        applyEqualizer(eqEnabled, bandsMb)

        // Virtualizer (spatial surround), strength clamped to 0..1000.
        val spEnabled = call.argument<Boolean>("virtualizerEnabled") ?: false
        val spStrength = (call.argument<Int>("virtualizerStrength") ?: 0).coerceIn(0, 1000)
        applyVirtualizer(spEnabled, spStrength)

        // BassBoost, strength clamped to 0..1000.
        val bbEnabled = call.argument<Boolean>("bassBoostEnabled") ?: false
        val bbStrength = (call.argument<Int>("bassBoostStrength") ?: 0).coerceIn(0, 1000)
        applyBassBoost(bbEnabled, bbStrength)

        // Reverb — try EnvironmentalReverb first; fall back to
        // PresetReverb if that fails.
        val revEnabled = call.argument<Boolean>("reverbEnabled") ?: false
        // Defaults apply when Dart omits a key: a -1000 mB room level, 1500 ms decay, 0 mB reverb
        // level, and 1000 for both diffusion and density.
        val roomLevel = call.argument<Int>("reverbRoomLevelMb") ?: -1000
        val decayMs = call.argument<Int>("reverbDecayTimeMs") ?: 1500
        val reverbLevel = call.argument<Int>("reverbLevelMb") ?: 0
        val diffusion = (call.argument<Int>("reverbDiffusion") ?: 1000).coerceIn(0, 1000)
        val density = (call.argument<Int>("reverbDensity") ?: 1000).coerceIn(0, 1000)
        // The range 0..6 spans the PresetReverb preset constants, from PRESET_NONE to
        // PRESET_PLATE.
        val presetIndex = (call.argument<Int>("reverbLegacyPreset") ?: 0).coerceIn(0, 6)
        applyEnvironmentalReverb(
            revEnabled,
            roomLevel,
            decayMs,
            reverbLevel,
            diffusion,
            density,
            presetIndex,
        )

        // Loudness — target gain in mB, clamped to 0..4000.
        val loEnabled = call.argument<Boolean>("loudnessEnabled") ?: false
        val loGain = (call.argument<Int>("loudnessGainMb") ?: 0).coerceIn(0, 4000)
        applyLoudness(loEnabled, loGain)
    }

    /**
     * Maps the ten fixed ISO gains onto however many bands the device equalizer reports. Any throw
     * outside the per-band try, such as a constructor failure, leaves the equalizer as it was and
     * only logs.
     */
    private fun applyEqualizer(enabled: Boolean, gainsMb: IntArray) {
        try {
            if (!enabled) {
                equalizer?.setEnabled(false)
                Log.i(TAG, "equalizer disabled")
                return
            }
            val created = equalizer == null
            val eq = equalizer
                ?: Equalizer(EFFECT_PRIORITY, GLOBAL_OUTPUT_MIX_SESSION).also { equalizer = it }
            // The band count and level range come from the device, so the same gains can land on
            // five bands on one phone and on a different count elsewhere.
            val bands = eq.numberOfBands
            val range = eq.bandLevelRange // [min..max] mB
            val minMb = range[0].toInt()
            val maxMb = range[1].toInt()
            if (created) {
                Log.i(TAG, "equalizer created session=$GLOBAL_OUTPUT_MIX_SESSION bands=$bands range=[$minMb..${maxMb}]mB")
            }
            for (b in 0 until bands) {
                val bandIdx = b.toShort()
                val freq = eq.getBandFreqRange(bandIdx)
                // getBandFreqRange reports milliHertz, so dividing by 1000 gives Hz comparable to
                // isoFreqsHz. For example, 120000..460000 becomes 120..460 Hz.
                val lo = freq[0] / 1000
                val hi = freq[1] / 1000
                // Average the ISO band gains that fall inside this band.
                var sum = 0
                var count = 0
                for (i in isoFreqsHz.indices) {
                    val f = isoFreqsHz[i]
                    // Continuing the example, 125 and 250 Hz fall in 120..460. With gains 300 and
                    // -100, the sum is 200 and the count is 2.
                    if (f in lo..hi) {
                        sum += gainsMb[i]
                        count++
                    }
                }
                val target = if (count > 0) {
                    // Integer division truncates toward zero. So 200/2 gives 100, and gains of 100
                    // and -50 would give 25.
                    sum / count
                } else {
                    // No ISO band inside: use the one nearest the center frequency.
                    val cf = eq.getCenterFreq(bandIdx) / 1000
                    var bestI = 0
                    var bestDiff = Int.MAX_VALUE
                    // The strict less-than keeps the first minimum. When a center sits exactly
                    // between two ISO frequencies, the lower-index one wins.
                    for (i in isoFreqsHz.indices) {
                        val d = kotlin.math.abs(cf - isoFreqsHz[i])
                        if (d < bestDiff) {
                            bestDiff = d
                            bestI = i
                        }
                    }
                    gainsMb[bestI]
                }
                try {
                    // The target is clamped to the device's own band-level range before narrowing
                    // to Short. A failure on one band is logged, and the remaining bands still get
                    // set.
                    eq.setBandLevel(bandIdx, target.coerceIn(minMb, maxMb).toShort())
                } catch (t: Throwable) {
                    Log.w(TAG, "equalizer setBandLevel band=$b failed: ${t.message}")
                }
            }
            // The equalizer is enabled only after every band has been attempted.
            eq.enabled = true
            Log.i(TAG, "equalizer enabled bands=$bands")
        } catch (t: Throwable) {
            Log.w(TAG, "equalizer create/apply failed: ${t.javaClass.simpleName}: ${t.message}")
        }
    }

    /**
     * Strength arrives already clamped to 0..1000. It is written only when the effect reports
     * strengthSupported; otherwise only the mode and enable are applied.
     */
    private fun applyVirtualizer(enabled: Boolean, strength: Int) {
        try {
            if (!enabled) {
                virtualizer?.setEnabled(false)
                Log.i(TAG, "virtualizer disabled")
                return
            }
            val created = virtualizer == null
            val sp = virtualizer
                ?: Virtualizer(EFFECT_PRIORITY, GLOBAL_OUTPUT_MIX_SESSION).also { virtualizer = it }
            if (created) {
                Log.i(TAG, "virtualizer created session=$GLOBAL_OUTPUT_MIX_SESSION strengthSupported=${sp.strengthSupported}")
            }
            // Prefer BINAURAL; if it is not accepted, try TRANSAURAL.
            val binauralOk = try { sp.forceVirtualizationMode(Virtualizer.VIRTUALIZATION_MODE_BINAURAL) } catch (t: Throwable) { Log.w(TAG, "virtualizer BINAURAL threw: ${t.message}"); false }
            Log.i(TAG, "virtualizer forceVirtualizationMode(BINAURAL) -> $binauralOk")
            // forceVirtualizationMode reports acceptance as a boolean. A throw is treated as
            // false, so a rejected or failing BINAURAL request still moves on to TRANSAURAL. If
            // both are refused, the effect is enabled in whatever mode it already had.
            if (!binauralOk) {
                val tranOk = try { sp.forceVirtualizationMode(Virtualizer.VIRTUALIZATION_MODE_TRANSAURAL) } catch (t: Throwable) { Log.w(TAG, "virtualizer TRANSAURAL threw: ${t.message}"); false }
                Log.i(TAG, "virtualizer forceVirtualizationMode(TRANSAURAL) -> $tranOk")
            }
            if (sp.strengthSupported) {
                sp.setStrength(strength.toShort())
            }
            sp.enabled = true
            Log.i(TAG, "virtualizer enabled strength=$strength")
        } catch (t: Throwable) {
            Log.w(TAG, "virtualizer create/apply failed: ${t.javaClass.simpleName}: ${t.message}")
        }
    }

    /**
     * Same lifecycle as the virtualizer: reuse or create, write strength only when supported, then
     * enable.
     */
    private fun applyBassBoost(enabled: Boolean, strength: Int) {
        try {
            if (!enabled) {
                bassBoost?.setEnabled(false)
                Log.i(TAG, "bassBoost disabled")
                return
            }
            val created = bassBoost == null
            val bb = bassBoost
                ?: BassBoost(EFFECT_PRIORITY, GLOBAL_OUTPUT_MIX_SESSION).also { bassBoost = it }
            if (created) {
                Log.i(TAG, "bassBoost created session=$GLOBAL_OUTPUT_MIX_SESSION strengthSupported=${bb.strengthSupported}")
            }
            if (bb.strengthSupported) {
                bb.setStrength(strength.toShort())
            }
            bb.enabled = true
            Log.i(TAG, "bassBoost enabled strength=$strength")
        } catch (t: Throwable) {
            Log.w(TAG, "bassBoost create/apply failed: ${t.javaClass.simpleName}: ${t.message}")
        }
    }

    private fun applyEnvironmentalReverb(
        enabled: Boolean,
        roomLevelMb: Int,
        decayTimeMs: Int,
        reverbLevelMb: Int,
        diffusion: Int,
        density: Int,
        legacyPreset: Int,
    ) {
        // Both reverb kinds are disabled, because an earlier call may have fallen back to
        // PresetReverb. Each disable has its own try, so one failing does not skip the other.
        if (!enabled) {
            try { envReverb?.setEnabled(false) } catch (_: Throwable) {}
            try { presetReverb?.setEnabled(false) } catch (_: Throwable) {}
            Log.i(TAG, "reverb disabled")
            return
        }
        // The preset path runs only when the environmental attempt returns false.
        if (tryEnvironmentalReverb(roomLevelMb, decayTimeMs, reverbLevelMb, diffusion, density)) return
        Log.i(TAG, "EnvironmentalReverb failed; falling back to PresetReverb")
        tryPresetReverb(legacyPreset)
    }

    /**
     * Returns true only when construction, every parameter setter and the enable all succeed. If a
     * setter throws after construction, envReverb keeps the instance, and the next call retries
     * with it instead of building a new one.
     */
    private fun tryEnvironmentalReverb(
        roomLevelMb: Int,
        decayTimeMs: Int,
        reverbLevelMb: Int,
        diffusion: Int,
        density: Int,
    ): Boolean {
        try {
            val created = envReverb == null
            val er = envReverb
                ?: EnvironmentalReverb(EFFECT_PRIORITY, GLOBAL_OUTPUT_MIX_SESSION).also { envReverb = it }
            if (created) Log.i(TAG, "envReverb created session=$GLOBAL_OUTPUT_MIX_SESSION")
            // Room level is clamped to -9000..0 mB and reverb level to -9000..2000 mB before
            // narrowing to Short. Decay is clamped to 100..20000 ms and stays an Int. Diffusion
            // and density were already clamped to 0..1000 in apply.
            er.roomLevel = roomLevelMb.coerceIn(-9000, 0).toShort()
            er.decayTime = decayTimeMs.coerceIn(100, 20000)
            er.reverbLevel = reverbLevelMb.coerceIn(-9000, 2000).toShort()
            er.diffusion = diffusion.toShort()
            er.density = density.toShort()
            er.enabled = true
            Log.i(TAG, "envReverb enabled roomLevel=$roomLevelMb decay=${decayTimeMs}ms reverb=$reverbLevelMb diffusion=$diffusion density=$density")
            return true
        } catch (t: Throwable) {
            Log.w(TAG, "envReverb apply failed: ${t.javaClass.simpleName}: ${t.message}")
            return false
        }
    }

    /**
     * Last resort for reverb. A failure here is only logged, so the call still reports success
     * while no reverb is active.
     */
    private fun tryPresetReverb(preset: Int) {
        try {
            val created = presetReverb == null
            val pr = presetReverb
                ?: PresetReverb(EFFECT_PRIORITY, GLOBAL_OUTPUT_MIX_SESSION).also { presetReverb = it }
            if (created) Log.i(TAG, "presetReverb created session=$GLOBAL_OUTPUT_MIX_SESSION")
            pr.preset = preset.toShort()
            pr.enabled = true
            Log.i(TAG, "presetReverb enabled preset=$preset")
        } catch (t: Throwable) {
            Log.w(TAG, "presetReverb fallback failed too: ${t.javaClass.simpleName}: ${t.message}")
        }
    }

    /**
     * LoudnessEnhancer takes only a session id, unlike the other effects, which also take
     * EFFECT_PRIORITY. The gain is a target in mB, clamped to 0..4000 by apply.
     */
    private fun applyLoudness(enabled: Boolean, gainMb: Int) {
        try {
            if (!enabled) {
                loudness?.setEnabled(false)
                Log.i(TAG, "loudness disabled")
                return
            }
            val created = loudness == null
            val le = loudness
                ?: LoudnessEnhancer(GLOBAL_OUTPUT_MIX_SESSION).also { loudness = it }
            if (created) Log.i(TAG, "loudness created session=$GLOBAL_OUTPUT_MIX_SESSION")
            le.setTargetGain(gainMb)
            le.enabled = true
            Log.i(TAG, "loudness enabled gainMb=$gainMb")
        } catch (t: Throwable) {
            Log.w(TAG, "loudness create/apply failed: ${t.javaClass.simpleName}: ${t.message}")
        }
    }

    /**
     * Each release has its own try so that one effect's failure cannot keep the rest from being
     * freed. The fields are nulled afterwards, so the next "apply" recreates instances instead of
     * touching released ones.
     */
    private fun releaseAll() {
        try { equalizer?.release() } catch (_: Throwable) {}
        try { virtualizer?.release() } catch (_: Throwable) {}
        try { bassBoost?.release() } catch (_: Throwable) {}
        try { envReverb?.release() } catch (_: Throwable) {}
        try { presetReverb?.release() } catch (_: Throwable) {}
        try { loudness?.release() } catch (_: Throwable) {}
        equalizer = null
        virtualizer = null
        bassBoost = null
        envReverb = null
        presetReverb = null
        loudness = null
    }

    companion object {
        /**
         * Dart must open a MethodChannel with exactly this name to reach the handler installed by
         * attach.
         */
        const val CHANNEL = "com.example.absmedia/audiofx"
        private const val TAG = "audiofx"
        // Session 0: the global output mix.
        private const val GLOBAL_OUTPUT_MIX_SESSION = 0
        /**
         * Passed as the priority argument to every effect constructor except LoudnessEnhancer.
         */
        private const val EFFECT_PRIORITY = 1000
        /**
         * Sizes the all-zero default gain array and matches the number of isoFreqsHz entries.
         */
        private const val NUM_BANDS_ISO = 10

        /**
         * The center frequencies, in Hz, of the gains Dart sends. Position i here pairs with
         * gainsMb[i] in applyEqualizer.
         */
        private val isoFreqsHz = intArrayOf(
            32, 64, 125, 250, 500, 1000, 2000, 4000, 8000, 16000,
        )
    }
}

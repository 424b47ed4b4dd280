package com.almenix.absmedia

import androidx.media3.common.C
import androidx.media3.common.audio.AudioProcessor.AudioFormat
import androidx.media3.common.audio.AudioProcessor.UnhandledAudioFormatException
import androidx.media3.common.audio.BaseAudioProcessor
import androidx.media3.common.util.UnstableApi
import com.almenix.absmedia.dsp.Biquad
import com.almenix.absmedia.dsp.DspConfig
import com.almenix.absmedia.dsp.Externalizer
import com.almenix.absmedia.dsp.Reverb
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.ShortBuffer

/**
 * The whole ABS Media DSP chain as an ExoPlayer audio processor:
 *
 *  input PCM16 → [if EQ, bass or any effect is on] adaptive AGC
 *             → 10-band peaking EQ   (per channel)
 *             → bass low shelf at 110 Hz (per channel)
 *             → [if reverb, cross-feed or 3D] 4.5 kHz low-pass + 2.5 kHz dip,
 *               blended in with a slight stereo squeeze in proportion to the
 *               smoothed signal density
 *             → reverb
 *             → cross-feed externalizer
 *             → 3D orbit (sine-swept equal-power pan + its own reverb)
 *             → output gain (loudness × volume)
 *             → optional mono collapse
 *             → peak limiter at 0.9 → tanh soft knee above 0.9
 *
 * Only 16-bit PCM is processed; any other encoding passes through untouched.
 */
@UnstableApi
class DspAudioProcessor : BaseAudioProcessor() {

  /**
   * Written by setConfig on another thread and read once per buffer in queueInput.
   */
  @Volatile
  private var pendingConfig: DspConfig = DspConfig.NEUTRAL

  private var applied: DspConfig = DspConfig.NEUTRAL

  // Audio-thread working state.
  private var fs = 44100
  private var channels = 2
  private val bandCentres = doubleArrayOf(32.0, 64.0, 125.0, 250.0, 500.0, 1000.0, 2000.0, 4000.0, 8000.0, 16000.0)
  /**
   * These arrays stay empty until onConfigure runs with 16-bit PCM.
   */
  private var eq: Array<Array<Biquad>> = arrayOf()
  private var bass: Array<Biquad> = arrayOf()
  private var tameShelf: Array<Biquad> = arrayOf()
  private var tameMid: Array<Biquad> = arrayOf()
  private var reverb = Reverb(44100)
  private var orbitReverb = Reverb(44100)
  private var ext = Externalizer(44100)
  private var gainLinear = 1.0f
  // Peak envelope followed by the limiter.
  private var limiterEnv = 0.0f
  private var limRelease = 0.0002f  // smoothing coefficient for limiterEnv
  private val limiterThreshold = 0.9f

  // Phase accumulator for the 3D orbit.
  private var pannerPhase = 0.0
  // Precomputed radians-per-sample (2*PI * speedHz / Fs) — LFO speed in Hz.
  private var pannerInc = 0.0
  // Cross-feed intensity in 0..1 (0 when cross-feed is off).
  private var extIntensity = 0.0f

  // ── Adaptive loudness AGC ──
  private var agcPeak = 0.0f
  private var agcGain = 1.0f
  private var agcRelease = 0.0f  // slow release coefficient
  private var agcSmooth = 0.0f   // gain smoothing coefficient
  private var agcAttack = 0.0f   // fast attack coefficient (catches transients)
  private var agcHeadroom = 0.5f  // how far below full scale the content peak rides

  // ── Density-driven tone taming ──
  private var densEnv = 0.0f      // smoothed frame peak
  private var densCoeff = 0.0f    // density envelope follower coefficient
  private val densThreshold = 0.33f // density above which the taming filters are blended in

  // Subnormal suppression: a tiny offset that flips sign each sample and keeps
  // the recursive filter/reverb state clear of the denormal range.
  private var antiDenorm = 1e-20

  override fun queueInput(inputBuffer: ByteBuffer) {
    val remaining = inputBuffer.remaining()
    if (remaining == 0) return
    // The reset flag is consumed on the audio thread before the new config is applied, so a reset
    // and a config change in the same buffer both take effect.
    if (pendingReset) {
      pendingReset = false
      if (!passthrough) resetDynamicState()
    }
    val config = pendingConfig
    // Identity comparison: any newly published DspConfig object triggers a full recompute, even
    // one equal to the current one. In passthrough the filter arrays may never have been
    // allocated, so recompute is skipped.
    if (config !== applied && !passthrough) recompute(config)
    val output = replaceOutputBuffer(remaining)
    if (passthrough || config.isNeutral()) {
      // Nothing to do: copy the input straight through.
      output.put(inputBuffer)
      output.flip()
      return
    }

    // The short views share content with the byte buffers but keep their own positions. The byte
    // buffers are therefore advanced by hand once processing is done.
    val inputShorts = inputBuffer.order(ByteOrder.LITTLE_ENDIAN).asShortBuffer()
    val outputShorts = output.order(ByteOrder.LITTLE_ENDIAN).asShortBuffer()

    val totalFrames = inputShorts.remaining() / channels
    if (channels == 2) {
      processStereo(inputShorts, outputShorts, totalFrames, config)
    } else {
      processGeneric(inputShorts, outputShorts, totalFrames * channels)
    }
    // Position is moved past the `remaining` bytes written, so that flip() exposes exactly those
    // to the next stage and none of a larger reused buffer's earlier samples.
    inputBuffer.position(inputBuffer.limit())
    output.position(remaining)
    output.flip()
  }

  /**
   * The sample-by-sample stereo processor with the full effect chain.
   */
  private fun processStereo(
    inShort: ShortBuffer,
    outShort: ShortBuffer,
    totalFrames: Int,
    cfg: DspConfig,
  ) {
    val eq0 = eq[0]
    val eq1 = eq[1]
    val bass0 = bass[0]
    val bass1 = bass[1]
    val shelf0 = tameShelf[0]
    val shelf1 = tameShelf[1]
    val mid0 = tameMid[0]
    val mid1 = tameMid[1]

    val eqActive = cfg.eqActive
    val bassActive = cfg.bassActive
    val rvAvailable = cfg.reverbEnabled && cfg.reverbWet > 0f
    // Uses extIntensity from recompute, so a cross-feed intensity of 0 skips the externalizer.
    val bauerAvailable = cfg.crossfeedEnabled && extIntensity > 0f
    val threeDAvailable = cfg.threeDEnabled
    val monoActive = cfg.monoMix
    val spatialActive = rvAvailable || bauerAvailable || threeDAvailable
    // The AGC runs whenever anything can raise the level.
    val dynamicsActive = spatialActive || eqActive || bassActive

    for (i in 0 until totalFrames) {
      // Flipping the sign each sample means the offset does not accumulate as DC.
      antiDenorm = -antiDenorm
      var l = inShort.get() / 32768.0 + antiDenorm
      var r = inShort.get() / 32768.0 + antiDenorm
      var accent = 0.0f

      // ── AGC + density envelope ─────────────────────────────────────────
      if (dynamicsActive) {
        val frameL = Math.abs(l)
        val frameR = Math.abs(r)
        val frame = (if (frameL > frameR) frameL else frameR).toFloat()

        // The peak jumps instantly to a louder frame and otherwise decays geometrically.
        // agcRelease is a per-sample multiplier, not a step fraction.
        agcPeak = if (frame > agcPeak) frame else agcPeak * agcRelease
        // Target gain never exceeds 1, so the AGC only ever attenuates. For example, agcPeak 1.0
        // with headroom 0.5 gives a target of 0.5.
        val target = if (agcPeak > agcHeadroom) agcHeadroom / agcPeak else 1.0f

        // The fast 5 ms coefficient is used when gain must fall, and the slow 250 ms coefficient
        // when it recovers.
        val coeff = if (target < agcGain) agcAttack else agcSmooth
        agcGain += (target - agcGain) * coeff

        l *= agcGain
        r *= agcGain

        if (spatialActive) {
          densEnv += (frame - densEnv) * densCoeff
          // Accent is 0 up to densEnv 0.33. At densEnv 0.45 it is 0.3, and it caps at 0.6 from
          // densEnv 0.57.
          accent = ((densEnv - densThreshold) * 2.5f).coerceIn(0.0f, 0.6f)
        }
      }

      if (eqActive) {
          for (b in 0 until 10) {
              l = eq0[b].process(l)
              r = eq1[b].process(r)
          }
      }

      // Bass shelf at 110 Hz
      if (bassActive) {
          l = bass0.process(l)
          r = bass1.process(r)
      }

      // ── Density-driven taming: low-pass + presence dip, blended by accent,
      // with the side signal narrowed as the accent grows.
      if (spatialActive) {
        // The taming filters run every frame, even at zero accent, so their state is warm when the
        // blend starts.
        val tamedL = mid0.process(shelf0.process(l))
        val tamedR = mid1.process(shelf1.process(r))
        if (accent > 0f) {
          val amount = accent.toDouble()
          val blendL = (tamedL - l) * amount + l
          val blendR = (tamedR - r) * amount + r
          val midF = (blendL + blendR) * 0.5
          // At the maximum accent of 0.6 the side signal is scaled by 0.64.
          val sideF = (1.0 - amount * 0.6) * ((blendL - blendR) * 0.5)
          r = midF - sideF
          l = midF + sideF
        }
      }

      var wetL = l.toFloat()
      var wetR = r.toFloat()

      // Reverb: dry is lowered with the wet level, the return with the accent.
      if (rvAvailable) {
        reverb.process(wetL, wetR)
        val returnGain = 1.0f - accent * 0.5f
        // At full wet the dry path drops to 0.5.
        val dryGain = 1.0f - cfg.reverbWet.coerceIn(0.0f, 1.0f) * 0.5f
        wetL = wetL * dryGain + reverb.outL * returnGain
        wetR = wetR * dryGain + reverb.outR * returnGain
      }

      if (bauerAvailable) {
        ext.process(wetL, wetR, extIntensity)
        wetL = ext.outL
        wetR = ext.outR
      }

      // ── 3D orbit: equal-power pan swept by a sine LFO plus the orbit reverb ──
      if (threeDAvailable) {
        orbitReverb.process(wetL, wetR)
        pannerPhase += pannerInc
        // Wrapping keeps the phase small so sin() keeps its precision over long playback.
        if (pannerPhase > 2 * Math.PI) {
          pannerPhase -= 2 * Math.PI
        }
        // Azimuth spans 0..π/2, and cos² + sin² = 1 keeps the power constant. At phase 0 the
        // azimuth is π/4 and both channels get about 0.707.
        val azimuth = (Math.sin(pannerPhase) + 1.0) * 0.5 * (Math.PI / 2)
        wetL = wetL * Math.cos(azimuth).toFloat() + orbitReverb.outL
        wetR = wetR * Math.sin(azimuth).toFloat() + orbitReverb.outR
      }

      var outL = wetL * gainLinear
      var outR = wetR * gainLinear
      // Optional collapse: average the two channels so each ear carries the full mix.
      if (monoActive) { val m = (outL + outR) * 0.5f; outL = m; outR = m }

      // ── Peak limiter: instant attack, limRelease decay, ceiling limiterThreshold ──
      val absL = Math.abs(outL)
      val absR = Math.abs(outR)
      val peakInput = if (absL > absR) absL else absR
      // Attack is instant. Release moves limRelease of the way toward the current peak each
      // sample.
      limiterEnv = if (peakInput > limiterEnv) peakInput else limiterEnv + (peakInput - limiterEnv) * limRelease
      // An envelope of 1.2 gives g = 0.75, pulling the peak back to 0.9.
      if (limiterEnv > limiterThreshold) { val g = limiterThreshold / limiterEnv; outL *= g; outR *= g }

      outShort.put(softClip(outL).toPcm16())
      outShort.put(softClip(outR).toPcm16())
    }
  }

  /**
   * Processor for any channel count other than stereo: EQ and bass shelf only.
   */
  private fun processGeneric(
    inShort: ShortBuffer,
    outShort: ShortBuffer,
    samplesCount: Int,
  ) {
    for (idx in 0 until samplesCount) {
      antiDenorm = -antiDenorm
      // Samples are interleaved, so the index modulo the channel count selects that channel's
      // filters.
      val channelIdx = idx % channels
      var sample = inShort.get() / 32768.0 + antiDenorm

      for (band in 0 until 10) {
          sample = eq[channelIdx][band].process(sample)
      }

      // Bass Shelf
      val shelvedSample = bass[channelIdx].process(sample).toFloat()
      val output = softClip(shelvedSample * gainLinear)
      outShort.put(output.toPcm16())
    }
  }

  @Throws(UnhandledAudioFormatException::class)
  override fun onConfigure(inputAudioFormat: AudioFormat): AudioFormat {
    fs = inputAudioFormat.sampleRate
    channels = inputAudioFormat.channelCount
    // The filter bank is sized/assumed for 16-bit PCM (r/32768). Float/other
    // encodings pass through untouched (all effects off).
    passthrough = inputAudioFormat.encoding != C.ENCODING_PCM_16BIT
    // Passthrough returns before allocating filters, and every other path checks passthrough
    // before touching them.
    if (passthrough) return inputAudioFormat  // do NOT touch the filter bank / reverb / 3D arrays at all
    eq = Array(channels) { Array(bandCentres.size) { Biquad() } }
    bass = Array(channels) { Biquad() }
    tameShelf = Array(channels) { Biquad() }
    tameMid = Array(channels) { Biquad() }
    reverb         = Reverb(fs)
    orbitReverb = Reverb(fs)
    orbitReverb.configure(0.9f, 0.3f, 0.4f)
    ext         = Externalizer(fs)

    // 100 ms release on the limiter envelope
    limRelease = (1.0 - Math.exp(-1.0 / (fs * 0.1))).toFloat()
    // ── AGC time constants ────────────────────────────
    // 400 ms peak release, 250 ms gain smoothing, 5 ms attack
    agcRelease = Math.exp(-1.0 / (fs * 0.4)).toFloat()
    agcSmooth = (1.0 - Math.exp(-1.0 / (fs * 0.25))).toFloat()
    agcAttack = (1.0 - Math.exp(-1.0 / (fs * 0.005))).toFloat()
    // Density envelope follower, 1 s
    densCoeff = (1.0 - Math.exp(-1.0 / (fs * 1.0))).toFloat()

    resetDynamicState()
    // recompute() compares against applied for the 3D switch-on check, so applied is set to
    // NEUTRAL after rebuilding the filters.
    applied = DspConfig.NEUTRAL
    recompute(pendingConfig)
    return inputAudioFormat
  }

  private fun resetDynamicState() {
    eq.forEach { arr -> arr.forEach { it.reset() } }
    bass.forEach { it.reset() }
    tameShelf.forEach { it.reset() }
    tameMid.forEach { it.reset() }
    reverb.mute()
    orbitReverb.mute()
    ext.mute()
    pannerPhase   = 0.0
    limiterEnv      = 0.0f
    agcGain         = 1.0f
    agcPeak         = 0.0f
    densEnv         = 0.0f
  }

  @Volatile
  private var pendingReset = false
  private var passthrough = false

  /**
   * Publishes a new configuration; it is applied at the next queued buffer.
   */
  fun setConfig(config: DspConfig) {
    pendingConfig = config
  }

  /**
   * Schedules clearing of all filter, reverb, panner, limiter and AGC state at the next queued buffer.
   */
  fun requestReset() {
    pendingReset = true
  }

  override fun onFlush() {
    // Passthrough keeps no filter state to clear.
    if (passthrough) return
    resetDynamicState()
  }

  override fun onReset() {
    if (passthrough) return
    resetDynamicState()
  }

  private fun recompute(config: DspConfig) {
    for (ch in 0 until channels) {
      for (i in bandCentres.indices)
          eq[ch][i].setPeaking(
              fs,
              bandCentres[i],
              1.4,
              if (config.eqActive) config.eqGainsDb[i] else 0.0
          )
      // Bass shelf at 110 Hz, up to +12 dB
      bass[ch].setLowShelf(fs, 110.0, if (config.bassActive) config.bassPercent / 100.0 * 12.0 else 0.0)

      // Taming filters: 4.5 kHz low-pass and a -7 dB dip at 2.5 kHz
      tameShelf[ch].setLowPass(fs, 4500.0)
      tameMid[ch].setPeaking(fs, 2500.0, 1.0, -7.0)
    }
    reverb.configure(config.reverbRoomsize, config.reverbDamp, if (config.reverbEnabled) config.reverbWet else 0f)
    // crossfeedIntensity is a percentage, mapped to 0..1.
    extIntensity = if (config.crossfeedEnabled) (config.crossfeedIntensity / 100.0).toFloat().coerceIn(0.0f, 1.0f) else 0.0f
    // Restart the orbit only when 3D has just been switched on.
    if (config.threeDEnabled && !applied.threeDEnabled) pannerPhase = 0.0
    // 0.25 Hz at 44.1 kHz gives about 3.56e-5 rad per sample.
    pannerInc = config.threeDSpeedHz * 2 * Math.PI / fs
    val volume = config.volumeBoost / 100.0
    // A loudness of +6 dB at volumeBoost 100 gives about 2.0. The result is clamped to 0..4.
    gainLinear = (Math.pow(10.0, config.loudnessGainDb / 20.0) * volume).toFloat().coerceIn(0.0f, 4.0f)

    // AGC headroom: leave room for the largest EQ boost plus the bass boost.
    val eqPeakDb = if (config.eqActive) (config.eqGainsDb.maxOrNull() ?: 0.0).coerceAtLeast(0.0) else 0.0
    val bassDb = if (config.bassActive) config.bassPercent / 100.0 * 12.0 else 0.0
    val boost = Math.pow(10.0, (eqPeakDb + bassDb) / 20.0)
    val effectsOn = config.reverbEnabled && config.reverbWet > 0f ||
        config.crossfeedEnabled && config.crossfeedIntensity > 0.0 ||
        config.threeDEnabled
    // A 6 dB EQ peak plus 6 dB bass gives a boost of about 3.98 and a headroom of about 0.226.
    // With no boost the headroom is 0.9.
    val headRoom = (0.9 / boost).toFloat()
    // With effects on, the content peak never rides above 0.5.
    agcHeadroom = (if (effectsOn && headRoom >= 0.5f) 0.5f else headRoom).coerceIn(0.2f, 0.95f)
    applied = config
  }

  override fun getDurationAfterProcessorApplied(durationUs: Long) = durationUs

  /** Tanh soft knee above 0.9, approaching full scale without hard saturation. */
  private fun softClip(x: Float): Float {
    val ax = Math.abs(x)
    if (ax <= 0.9f) return x
    // 0.9 + 0.1·tanh stays below 1.0. For example, an input of 1.0 maps to about 0.976.
    val shaped = 0.100000024f * Math.tanh(((ax - 0.9f) / 0.100000024f).toDouble()).toFloat() + 0.9f
    return if (x < 0f) -shaped else shaped
  }

  /** Converts a float sample in -1.0..1.0 to a 16-bit PCM sample. */
  private fun Float.toPcm16(): Short = (this * 32768f)
  .coerceIn(Short.MIN_VALUE.toFloat(), Short.MAX_VALUE.toFloat()).toInt().toShort()
}

/*
 * Implements one second-order IIR filter section that turns one sample into one output sample. A
 * setter computes raw coefficients for a shelf, peak or low-pass shape, and normalize divides them
 * by a0 so that process needs only five gains. The coefficient fields are shared between the
 * setters and process, and the history fields hold the previous two inputs and outputs. Setters
 * leave the history untouched, so retuning mid-stream continues smoothly, while reset clears the
 * history and keeps the coefficients.
 */
package com.almenix.absmedia.dsp

import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * Biquad filter using the Audio EQ Cookbook's direct form. The setters cover
 * low/high shelf, peaking and low pass. State is per-channel (the input and
 * output history); for stereo, instantiate two `Biquad` instances.
 */
class Biquad {
    /**
     * These defaults make process return its input unchanged until a setter is called.
     */
    private var feedForwardGain0 = 1.0
    private var feedForwardGain1 = 0.0
    private var feedForwardGain2 = 0.0
    private var feedbackGain1 = 0.0
    private var feedbackGain2 = 0.0

    private var inputHistory1 = 0.0
    private var inputHistory2 = 0.0
    private var outputHistory1 = 0.0
    private var outputHistory2 = 0.0

    /**
     * Clears only the sample history; the filter shape set by the last setter stays in effect.
     */
    fun reset() {
        inputHistory1 = 0.0; inputHistory2 = 0.0
        outputHistory1 = 0.0; outputHistory2 = 0.0
    }

    /**
     * The two feedback terms are subtracted because normalize stores a1/a0 and a2/a0 with their
     * original sign. The history then shifts by one sample, with the oldest value dropped.
     */
    fun process(input: Double): Double {
        val output = (feedForwardGain0 * input
            + feedForwardGain1 * inputHistory1
            + feedForwardGain2 * inputHistory2
            - feedbackGain1 * outputHistory1
            - feedbackGain2 * outputHistory2)
        inputHistory2 = inputHistory1
        inputHistory1 = input
        outputHistory2 = outputHistory1
        outputHistory1 = output
        return output
    }

    fun setLowShelf(sampleRate: Int, frequency: Double, gainDb: Double, q: Double = 0.707) {
        // `a` is the square root of the linear gain: 6 dB gives 10^0.15 ≈ 1.413. 0 dB gives a = 1,
        // which makes the numerator equal the denominator, so the filter passes audio through
        // unchanged.
        val a = 10.0.pow(gainDb / 40.0)
        // Converts Hz to radians per sample, e.g. 1000 Hz at 48000 Hz gives about 0.1309.
        // Frequencies near or above half the sample rate make the sine term small or negative.
        val omega = 2 * PI * frequency / sampleRate
        val cosOmega = cos(omega)
        val alpha = sin(omega) / (2 * q)
        val twoSqrtAAlpha = 2 * sqrt(a) * alpha
        normalize(
            b0In = a * ((a + 1) - (a - 1) * cosOmega + twoSqrtAAlpha),
            b1In = 2 * a * ((a - 1) - (a + 1) * cosOmega),
            b2In = a * ((a + 1) - (a - 1) * cosOmega - twoSqrtAAlpha),
            a0In = (a + 1) + (a - 1) * cosOmega + twoSqrtAAlpha,
            a1In = -2 * ((a - 1) + (a + 1) * cosOmega),
            a2In = (a + 1) + (a - 1) * cosOmega - twoSqrtAAlpha,
        )
    }

    fun setHighShelf(sampleRate: Int, frequency: Double, gainDb: Double, q: Double = 0.707) {
        val a = 10.0.pow(gainDb / 40.0)
        val omega = 2 * PI * frequency / sampleRate
        val cosOmega = cos(omega)
        val alpha = sin(omega) / (2 * q)
        val twoSqrtAAlpha = 2 * sqrt(a) * alpha
        normalize(
            b0In = a * ((a + 1) + (a - 1) * cosOmega + twoSqrtAAlpha),
            b1In = -2 * a * ((a - 1) + (a + 1) * cosOmega),
            b2In = a * ((a + 1) + (a - 1) * cosOmega - twoSqrtAAlpha),
            a0In = (a + 1) - (a - 1) * cosOmega + twoSqrtAAlpha,
            a1In = 2 * ((a - 1) - (a + 1) * cosOmega),
            a2In = (a + 1) - (a - 1) * cosOmega - twoSqrtAAlpha,
        )
    }

    fun setPeaking(sampleRate: Int, frequency: Double, q: Double, gainDb: Double) {
        // At 0 dB, a = 1 makes b0 equal a0 and b2 equal a2, so the peak becomes a pass-through.
        val a = 10.0.pow(gainDb / 40.0)
        val omega = 2 * PI * frequency / sampleRate
        val cosOmega = cos(omega)
        val alpha = sin(omega) / (2 * q)
        normalize(
            b0In = 1 + alpha * a,
            b1In = -2 * cosOmega,
            b2In = 1 - alpha * a,
            a0In = 1 + alpha / a,
            a1In = -2 * cosOmega,
            a2In = 1 - alpha / a,
        )
    }

    /**
     * Has unity gain at DC: with cosOmega = 1 the numerator sums to 0 against a denominator of 0
     * only at zero frequency. In practice the b terms are scaled so that low frequencies pass at
     * full level.
     */
    fun setLowPass(sampleRate: Int, frequency: Double, q: Double = 0.707) {
        val omega = 2 * PI * frequency / sampleRate
        val cosOmega = cos(omega)
        val alpha = sin(omega) / (2 * q)
        normalize(
            b0In = (1 - cosOmega) / 2,
            b1In = 1 - cosOmega,
            b2In = (1 - cosOmega) / 2,
            a0In = 1 + alpha,
            a1In = -2 * cosOmega,
            a2In = 1 - alpha,
        )
    }

    /**
     * Dividing by a0 fixes the leading output coefficient at 1, which is why process has no a0
     * term. An a0 of zero would produce infinite or NaN gains.
     */
    private fun normalize(
        b0In: Double, b1In: Double, b2In: Double,
        a0In: Double, a1In: Double, a2In: Double,
    ) {
        feedForwardGain0 = b0In / a0In
        feedForwardGain1 = b1In / a0In
        feedForwardGain2 = b2In / a0In
        feedbackGain1 = a1In / a0In
        feedbackGain2 = a2In / a0In
    }
}

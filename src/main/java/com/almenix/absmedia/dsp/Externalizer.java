/*
 * Processes one stereo sample per call. Each call writes the input pair into circular delay lines,
 * reads a short crossfeed tap from the opposite channel and smooths it with a one-pole low-pass,
 * and sums three opposite-channel early reflections. It also feeds the input through a Reverb and
 * mixes the wet sum with the input according to dry. Results are read afterward with getOutL and
 * getOutR. Samples must arrive in order, since writeIndex, filter state and reverb state carry
 * over between calls; mute clears all of them.
 */
package com.almenix.absmedia.dsp;

import java.util.Arrays;

import kotlin.ranges.RangesKt;

/**
 * Headphone externalization: each side gets the other side's signal delayed and
 * low-passed, plus delayed early reflections and a room reverb, mixed with the input.
 */
public final class Externalizer {
    private final int fs;
    private final int maxDelay;
    private final float[] dlL;
    private final float[] dlR;
    private int writeIndex;
    private float lpXL;
    private float lpXR;
    private final int itd;
    private final int[] erDelL;
    private final int[] erDelR;
    private final float[] erGain;
    private final float lpCoeff;
    private float outL;
    private float outR;
    private final Reverb room;

    public Externalizer(final int sampleRate) {
        this.fs = sampleRate;
        // 35 ms plus 2 leaves room for the longest 23 ms reflection; at 48000 Hz this gives 1680
        // plus 2, or 1682 slots.
        this.maxDelay = (int)(sampleRate * 0.035) + 2;
        this.dlL = new float[this.maxDelay];
        this.dlR = new float[this.maxDelay];
        // At 48000 Hz, 0.27 ms is 12.96 samples, truncated to 12.
        this.itd = this.msToSamples(0.27);
        this.erDelL = new int[]{this.msToSamples(7.0), this.msToSamples(13.0), this.msToSamples(21.0)};
        this.erDelR = new int[]{this.msToSamples(9.0), this.msToSamples(17.0), this.msToSamples(23.0)};
        this.erGain = new float[]{0.38F, 0.28F, 0.2F};
        // One-pole coefficient for a 1200 Hz cutoff; at 48000 Hz it is 1 minus exp(-0.157), about
        // 0.145.
        this.lpCoeff = (float)(1.0 - Math.exp(-2.0 * Math.PI * 1200.0 / this.fs));
        this.room = new Reverb(sampleRate);
        this.room.configure(0.72F, 0.5F, 1.0F);
    }

    private final int msToSamples(final double milliseconds) {
        // Clamping to between 1 and maxDelay-1 guarantees that tap needs at most one wrap; at very
        // low sample rates short delays round up to 1.
        return RangesKt.coerceIn((int)(milliseconds / 1000.0 * this.fs), 1, this.maxDelay - 1);
    }

    private final float tap(final float[] buf, final int delay) {
        final int idx = this.writeIndex - delay;
        // One wrap is enough because delay never exceeds maxDelay-1 and writeIndex stays below
        // maxDelay.
        return buf[(idx < 0) ? (idx + this.maxDelay) : idx];
    }

    public final float getOutL() {
        return this.outL;
    }

    public final float getOutR() {
        return this.outR;
    }

    public final void mute() {
        Arrays.fill(this.dlL, 0.0F);
        Arrays.fill(this.dlR, 0.0F);
        this.writeIndex = 0;
        this.lpXR = 0.0F;
        this.lpXL = 0.0F;
        this.room.mute();
    }

    public final void process(final float l, final float r, final float dry) {
        // The current sample is written before tapping and writeIndex advances last, so delays count
        // back from this sample.
        this.dlL[this.writeIndex] = l;
        this.dlR[this.writeIndex] = r;
        // Each side reads the opposite channel's delay line, so the left cue comes from the right
        // input and the right cue from the left input.
        final float lCue = this.tap(this.dlR, this.itd);
        final float rCue = this.tap(this.dlL, this.itd);
        this.lpXL += (lCue - this.lpXL) * this.lpCoeff;
        this.lpXR += (rCue - this.lpXR) * this.lpCoeff;
        float earlyL = 0.0F;
        float earlyR = 0.0F;

        for(int i = 0; i < 3; ++i) {
            earlyL += this.erGain[i] * this.tap(this.dlR, this.erDelL[i]);
            earlyR += this.erGain[i] * this.tap(this.dlL, this.erDelR[i]);
        }

        this.room.process(l, r);
        final float wetL = earlyL * 0.52F + this.lpXL * 0.44F + this.room.getOutL() * 0.42F;
        final float wetR = earlyR * 0.52F + this.lpXR * 0.44F + this.room.getOutR() * 0.42F;
        // dry of 0 gives gains of 1 and 0, so the output is exactly the input; dry of 1 gives 0.67
        // for the input and 0.66 for the wet sum.
        final float dryGain = 1.0F - dry * 0.33F;
        final float wetGain = dry * 0.66F;
        this.outL = l * dryGain + wetL * wetGain;
        this.outR = r * dryGain + wetR * wetGain;
        if (++this.writeIndex >= this.maxDelay) {
            this.writeIndex = 0;
        }

    }
}

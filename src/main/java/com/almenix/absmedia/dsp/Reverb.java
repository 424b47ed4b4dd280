/*
 * A stereo reverb with eight comb filters per channel in parallel, followed by four allpass
 * filters per channel in series. Delay lengths are scaled from 44.1 kHz tunings, and the right
 * channel is offset by 23 samples. process mixes both inputs into one mono feed, so the two
 * outputs differ only through their delay lengths. configure sets feedback and damping on every
 * comb and sets the output gains. Outputs are read after each process call.
 */
package com.almenix.absmedia.dsp;

import java.util.Arrays;

import kotlin.ranges.RangesKt;

/**
 * Stereo reverb built from parallel comb filters followed by series allpass filters.
 */
public final class Reverb {
    private final double scale;
    private final int stereoSpread;
    private final int[] combTuning;
    private final int[] allpassTuning;
    private final Comb[] combL;
    private final Comb[] combR;
    private final Allpass[] apL;
    private final Allpass[] apR;
    private final float inputGain;
    private float normGain;
    private float wet;
    private float outL;
    private float outR;

    public Reverb(final int sampleRate) {
        // At 48000 Hz the scale is about 1.088, so the 1116 tuning becomes a 1214-sample comb.
        this.scale = (double)sampleRate / 44100.0;
        this.stereoSpread = 23;
        this.combTuning = new int[]{1116, 1188, 1277, 1356, 1422, 1491, 1557, 1617};
        this.allpassTuning = new int[]{556, 441, 341, 225};
        this.combL = new Comb[8];

        for(int i = 0; i < 8; ++i) {
            this.combL[i] = new Comb((int)(this.combTuning[i] * this.scale));
        }

        this.combR = new Comb[8];

        for(int i = 0; i < 8; ++i) {
            // The 23-sample offset is added before scaling; at 44100 Hz the first right comb is
            // 1139 samples against 1116 on the left.
            this.combR[i] = new Comb((int)((this.combTuning[i] + this.stereoSpread) * this.scale));
        }

        this.apL = new Allpass[4];

        for(int i = 0; i < 4; ++i) {
            this.apL[i] = new Allpass((int)(this.allpassTuning[i] * this.scale));
        }

        this.apR = new Allpass[4];

        for(int i = 0; i < 4; ++i) {
            this.apR[i] = new Allpass((int)((this.allpassTuning[i] + this.stereoSpread) * this.scale));
        }

        this.inputGain = 0.015F;
        // wet stays at its default of 0 until configure runs, so both outputs are zero before
        // then.
        this.normGain = 1.0F;
    }

    public final void configure(final float feedback, final float damp, final float wetMix) {
        this.wet = wetMix;
        // Example: feedback 0.72 gives 0.28 times 4, or 1.12; feedback 0.95 gives 0.2; feedback 0
        // gives 4; any feedback above 1 goes negative and clamps to 0.2.
        this.normGain = RangesKt.coerceIn((1.0F - feedback) * 4.0F, 0.2F, 4.0F);

        for (Comb comb : this.combL) {
            comb.setFeedback(feedback);
            comb.setDamp(damp);
        }

        for (Comb comb : this.combR) {
            comb.setFeedback(feedback);
            comb.setDamp(damp);
        }

    }

    public final float getOutL() {
        return this.outL;
    }

    public final float getOutR() {
        return this.outR;
    }

    /**
     * Only buffers and comb filter state are cleared; read indices and the last outL and outR
     * values stay until the next process call.
     */
    public final void mute() {
        for (Comb comb : this.combL) {
            comb.mute();
        }

        for (Comb comb : this.combR) {
            comb.mute();
        }

        for (Allpass allpass : this.apL) {
            allpass.mute();
        }

        for (Allpass allpass : this.apR) {
            allpass.mute();
        }
    }

    public final void process(final float l, final float r) {
        // Both channels share this one input, scaled by 0.015 before it enters all sixteen combs.
        final float in = (l + r) * this.inputGain;
        float sumL = 0.0F;

        for (Comb comb : this.combL) {
            sumL += comb.process(in);
        }

        float sumR = 0.0F;

        for (Comb comb : this.combR) {
            sumR += comb.process(in);
        }

        // The allpasses run in series, each taking the previous one's output.
        for (Allpass allpass : this.apL) {
            sumL = allpass.process(sumL);
        }

        for (Allpass allpass : this.apR) {
            sumR = allpass.process(sumR);
        }

        this.outL = sumL * this.normGain * this.wet;
        this.outR = sumR * this.normGain * this.wet;
    }

    public static final class Allpass {
        private int idx;
        private final float[] buf;
        private final float feedback;

        public Allpass(final int delaySamples) {
            // Lengths below 1 become 1, which happens when scaling truncates a delay to 0 at very
            // low sample rates.
            this.buf = new float[delaySamples < 1 ? 1 : delaySamples];
            this.feedback = 0.5F;
        }

        public final float getFeedback() {
            return this.feedback;
        }

        public final void mute() {
            Arrays.fill(this.buf, 0.0F);
        }

        public final float process(final float input) {
            final float bufOut = this.buf[this.idx];
            // Returns the buffered value minus the input, and stores the input plus half the
            // buffered value; the feedback is fixed at 0.5.
            final float output = -input + bufOut;
            this.buf[this.idx] = input + bufOut * this.feedback;
            if (++this.idx >= this.buf.length) {
                this.idx = 0;
            }

            return output;
        }
    }

    public static final class Comb {
        private int idx;
        private float store;
        private final float[] buf;
        private float feedback;
        private float damp1;
        private float damp2;

        public Comb(final int delayLength) {
            this.buf = new float[delayLength < 1 ? 1 : delayLength];
            // These defaults apply until setFeedback and setDamp are called, as configure does for
            // every comb.
            this.feedback = 0.85F;
            this.damp1 = 0.5F;
            this.damp2 = 0.5F;
        }

        public final float getFeedback() {
            return this.feedback;
        }

        public final void mute() {
            Arrays.fill(this.buf, 0.0F);
            this.store = 0.0F;
        }

        public final float process(final float input) {
            final float output = this.buf[this.idx];
            // One-pole low-pass on the delayed output; with damp 0.5, store becomes the plain
            // average of its old value and the output.
            this.store = this.store * this.damp1 + output * this.damp2;
            this.buf[this.idx] = input + this.store * this.feedback;
            if (++this.idx >= this.buf.length) {
                this.idx = 0;
            }

            return output;
        }

        public final void setDamp(final float damp) {
            this.damp1 = damp;
            // damp1 and damp2 always sum to 1; damp 0.2 gives 0.2 on the previous store and 0.8 on
            // the new output.
            this.damp2 = 1.0F - damp;
        }

        public final void setFeedback(final float value) {
            this.feedback = value;
        }
    }

}

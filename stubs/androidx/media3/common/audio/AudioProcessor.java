// Stand-in for Media3's AudioProcessor (Media3 is not served here).
package androidx.media3.common.audio;

import java.nio.ByteBuffer;

public interface AudioProcessor {
    /** Configures the processor for the input format and returns the format it will output. */
    AudioFormat configure(AudioFormat inputAudioFormat) throws UnhandledAudioFormatException;

    boolean isActive();

    void queueInput(ByteBuffer inputBuffer);

    /** Returns the processed data not read yet; empty when there is none. */
    ByteBuffer getOutput();

    void flush();

    void reset();

    default long getDurationAfterProcessorApplied(long durationUs) {
        return durationUs;
    }

    final class AudioFormat {
        public static final AudioFormat NOT_SET = new AudioFormat(-1, -1, -1);

        public final int sampleRate;
        public final int channelCount;
        public final int encoding;

        public AudioFormat(int sampleRate, int channelCount, int encoding) {
            this.sampleRate = sampleRate;
            this.channelCount = channelCount;
            this.encoding = encoding;
        }
    }

    final class UnhandledAudioFormatException extends Exception {
        public UnhandledAudioFormatException(AudioFormat inputAudioFormat) {
            super("Unhandled input format: " + inputAudioFormat.sampleRate + " Hz, "
                    + inputAudioFormat.channelCount + " channels, encoding " + inputAudioFormat.encoding);
        }
    }
}

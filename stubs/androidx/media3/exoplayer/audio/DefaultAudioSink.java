// Stand-in for Media3's DefaultAudioSink (Media3 is not served here): runs PCM through the
// processors of its chain, in order, and writes what comes out to an AudioTrack.
package androidx.media3.exoplayer.audio;

import android.content.Context;
import android.media.AudioTrack;
import androidx.media3.common.audio.AudioProcessor;
import androidx.media3.common.audio.AudioProcessor.AudioFormat;
import java.nio.ByteBuffer;

public final class DefaultAudioSink implements AudioSink {
    private final AudioProcessor[] processors;
    private AudioTrack audioTrack;

    private DefaultAudioSink(AudioProcessor[] processors) {
        this.processors = processors;
    }

    @Override
    public void configure(AudioFormat inputFormat) {
        AudioFormat format = inputFormat;
        for (AudioProcessor processor : processors) {
            try {
                format = processor.configure(format);
            } catch (AudioProcessor.UnhandledAudioFormatException e) {
                throw new IllegalStateException(e);
            }
            processor.flush();
        }
        if (audioTrack != null) {
            audioTrack.release();
        }
        audioTrack = new AudioTrack.Builder()
                .setAudioFormat(new android.media.AudioFormat.Builder()
                        .setEncoding(format.encoding)
                        .setSampleRate(format.sampleRate)
                        .setChannelMask(format.channelCount == 1
                                ? android.media.AudioFormat.CHANNEL_OUT_MONO
                                : android.media.AudioFormat.CHANNEL_OUT_STEREO)
                        .build())
                .build();
        audioTrack.play();
    }

    @Override
    public void handleBuffer(ByteBuffer buffer) {
        for (AudioProcessor processor : processors) {
            if (processor.isActive()) {
                processor.queueInput(buffer);
                buffer = processor.getOutput();
            }
        }
        // Blocks until written; Media3 writes without blocking and reports whether the buffer was
        // consumed.
        audioTrack.write(buffer, buffer.remaining(), AudioTrack.WRITE_BLOCKING);
    }

    @Override
    public void flush() {
        for (AudioProcessor processor : processors) {
            processor.flush();
        }
        if (audioTrack != null) {
            audioTrack.flush();
        }
    }

    @Override
    public void reset() {
        for (AudioProcessor processor : processors) {
            processor.reset();
        }
        if (audioTrack != null) {
            audioTrack.release();
            audioTrack = null;
        }
    }

    public static final class DefaultAudioProcessorChain {
        private final AudioProcessor[] audioProcessors;

        /**
         * Keeps only the given processors; Media3's chain appends silence-skipping and Sonic
         * processors after them.
         */
        public DefaultAudioProcessorChain(AudioProcessor... audioProcessors) {
            this.audioProcessors = audioProcessors;
        }
    }

    public static final class Builder {
        private AudioProcessor[] processors = new AudioProcessor[0];
        private boolean enableFloatOutput;
        private boolean enableAudioTrackPlaybackParams;

        public Builder(Context context) {
        }

        public Builder setAudioProcessorChain(DefaultAudioProcessorChain chain) {
            processors = chain.audioProcessors;
            return this;
        }

        public Builder setEnableFloatOutput(boolean enableFloatOutput) {
            this.enableFloatOutput = enableFloatOutput;
            return this;
        }

        public Builder setEnableAudioTrackPlaybackParams(boolean enableAudioTrackPlaybackParams) {
            this.enableAudioTrackPlaybackParams = enableAudioTrackPlaybackParams;
            return this;
        }

        /**
         * Float output and AudioTrack playback params are ignored; Media3 uses them for float PCM
         * and speed.
         */
        public DefaultAudioSink build() {
            return new DefaultAudioSink(processors);
        }
    }
}

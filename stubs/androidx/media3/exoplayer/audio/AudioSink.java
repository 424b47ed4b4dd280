// Stand-in for Media3's AudioSink (Media3 is not served here).
package androidx.media3.exoplayer.audio;

import androidx.media3.common.audio.AudioProcessor.AudioFormat;
import java.nio.ByteBuffer;

public interface AudioSink {
    /** Prepares the sink for PCM in the given format. */
    void configure(AudioFormat inputFormat);

    /** Plays the PCM between the buffer's position and limit. */
    void handleBuffer(ByteBuffer buffer);

    /** Drops what is in flight, as on a seek. */
    void flush();

    void reset();
}

// Stand-in for Media3's RenderersFactory (Media3 is not served here): the one renderer the
// stand-in player has is its audio sink.
package androidx.media3.exoplayer;

import androidx.media3.exoplayer.audio.AudioSink;

public interface RenderersFactory {
    AudioSink createAudioSink();
}

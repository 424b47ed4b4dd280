// Stand-in for Media3's DefaultRenderersFactory (Media3 is not served here).
package androidx.media3.exoplayer;

import android.content.Context;
import androidx.media3.exoplayer.audio.AudioSink;
import androidx.media3.exoplayer.audio.DefaultAudioSink;

public class DefaultRenderersFactory implements RenderersFactory {
    private final Context context;

    public DefaultRenderersFactory(Context context) {
        this.context = context;
    }

    @Override
    public final AudioSink createAudioSink() {
        return buildAudioSink(context, false, false);
    }

    protected AudioSink buildAudioSink(Context context, boolean enableFloatOutput,
            boolean enableAudioTrackPlaybackParams) {
        // Ignores both flags; Media3's passes them to the sink builder.
        return new DefaultAudioSink.Builder(context).build();
    }
}

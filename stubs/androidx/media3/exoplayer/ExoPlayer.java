// Stand-in for Media3's ExoPlayer (Media3 is not served here). It plays local 16-bit PCM WAV
// files only: prepare() reads the header and becomes READY on a later main-looper message, and
// while playing, a tick on the main looper hands each span of PCM to the audio sink that the
// RenderersFactory builds, at the playback speed.
package androidx.media3.exoplayer;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import androidx.media3.common.AudioAttributes;
import androidx.media3.common.C;
import androidx.media3.common.MediaItem;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.PlaybackParameters;
import androidx.media3.common.Player;
import androidx.media3.common.audio.AudioProcessor.AudioFormat;
import androidx.media3.exoplayer.audio.AudioSink;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class ExoPlayer implements Player {
    private static final int TICK_MS = 20;

    private final AudioSink sink;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final List<Listener> listeners = new CopyOnWriteArrayList<>();
    private final Runnable tick = this::tick;
    private final Runnable ready = () -> setState(STATE_READY);
    private MediaItem mediaItem;
    private int state = STATE_IDLE;
    private boolean playWhenReady;
    private boolean playing;
    private int repeatMode = REPEAT_MODE_OFF;
    private float speed = 1f;
    private AudioAttributes audioAttributes;
    private boolean handleAudioFocus;
    private int wakeMode;
    private ByteBuffer pcm;
    private int sampleRate;
    private int frameBytes;
    private long frame;

    private ExoPlayer(RenderersFactory renderersFactory) {
        sink = renderersFactory.createAudioSink();
    }

    public void addListener(Listener listener) {
        listeners.add(listener);
    }

    public void removeListener(Listener listener) {
        listeners.remove(listener);
    }

    /**
     * Both are only stored; Media3 applies the attributes and, when asked, handles audio focus.
     */
    public void setAudioAttributes(AudioAttributes audioAttributes, boolean handleAudioFocus) {
        this.audioAttributes = audioAttributes;
        this.handleAudioFocus = handleAudioFocus;
    }

    /**
     * Only stored; Media3 holds a wake lock for a local wake mode.
     */
    public void setWakeMode(int wakeMode) {
        this.wakeMode = wakeMode;
    }

    public void setMediaItem(MediaItem mediaItem) {
        this.mediaItem = mediaItem;
        main.removeCallbacks(ready);
        pcm = null;
        frame = 0;
    }

    public MediaItem getCurrentMediaItem() {
        return mediaItem;
    }

    public void clearMediaItems() {
        setMediaItem(null);
    }

    /**
     * Reads the WAV header; on success the player is BUFFERING and becomes READY on a later
     * main-looper message, as in Media3, else it reports the error at once.
     */
    public void prepare() {
        // Acts in any state and, with no item, stays IDLE; Media3 prepares only from IDLE and goes
        // to ENDED on an empty playlist.
        if (mediaItem == null) {
            return;
        }
        try {
            pcm = readWav(new File(mediaItem.uri.getPath()));
        } catch (PlaybackException e) {
            setState(STATE_IDLE);
            for (Listener listener : listeners) {
                listener.onPlayerError(e);
            }
            return;
        }
        frame = Math.min(frame, totalFrames());
        setState(STATE_BUFFERING);
        main.post(ready);
    }

    private ByteBuffer readWav(File file) throws PlaybackException {
        byte[] bytes;
        try {
            bytes = Files.readAllBytes(file.toPath());
        } catch (IOException e) {
            throw new PlaybackException("Cannot read " + file, e, e instanceof NoSuchFileException
                    ? PlaybackException.ERROR_CODE_IO_FILE_NOT_FOUND : PlaybackException.ERROR_CODE_IO_UNSPECIFIED);
        }
        ByteBuffer in = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
        boolean pcm16 = false;
        int channels = 0;
        if (bytes.length >= 12 && chunkId(in, 0).equals("RIFF") && chunkId(in, 8).equals("WAVE")) {
            for (int at = 12; at + 8 <= bytes.length; at += 8 + ((in.getInt(at + 4) + 1) & ~1)) {
                int size = in.getInt(at + 4);
                String id = chunkId(in, at);
                if (id.equals("fmt ") && size >= 16) {
                    channels = in.getShort(at + 10);
                    sampleRate = in.getInt(at + 12);
                    pcm16 = in.getShort(at + 8) == 1 && in.getShort(at + 22) == 16 && channels > 0;
                } else if (id.equals("data") && pcm16 && size >= 0) {
                    frameBytes = channels * 2;
                    sink.configure(new AudioFormat(sampleRate, channels, C.ENCODING_PCM_16BIT));
                    in.position(at + 8).limit(Math.min(bytes.length, at + 8 + size));
                    return in.slice().order(ByteOrder.LITTLE_ENDIAN);
                }
            }
        }
        throw new PlaybackException("Not a 16-bit PCM WAV file: " + file, null,
                PlaybackException.ERROR_CODE_PARSING_CONTAINER_UNSUPPORTED);
    }

    private static String chunkId(ByteBuffer in, int at) {
        return new String(in.array(), at, 4, java.nio.charset.StandardCharsets.US_ASCII);
    }

    private long totalFrames() {
        return pcm == null ? 0 : pcm.limit() / frameBytes;
    }

    public int getPlaybackState() {
        return state;
    }

    public boolean getPlayWhenReady() {
        return playWhenReady;
    }

    public void setPlayWhenReady(boolean playWhenReady) {
        this.playWhenReady = playWhenReady;
        updatePlaying();
    }

    public boolean isPlaying() {
        // Media3 also requires that playback is not suppressed.
        return playWhenReady && state == STATE_READY;
    }

    public void setPlaybackParameters(PlaybackParameters parameters) {
        // Pitch is ignored, unlike Media3.
        speed = parameters.speed;
    }

    public int getRepeatMode() {
        return repeatMode;
    }

    public void setRepeatMode(int repeatMode) {
        this.repeatMode = repeatMode;
    }

    public long getCurrentPosition() {
        return sampleRate == 0 ? 0 : frame * 1000 / sampleRate;
    }

    public long getDuration() {
        return pcm == null ? C.TIME_UNSET : totalFrames() * 1000 / sampleRate;
    }

    public long getBufferedPosition() {
        return pcm == null ? 0 : getDuration();
    }

    public void seekTo(long positionMs) {
        frame = Math.max(0, positionMs) * sampleRate / 1000;
        if (pcm != null) {
            frame = Math.min(frame, totalFrames());
            sink.flush();
            // Goes straight to READY; Media3 passes through BUFFERING after a seek.
            if (state == STATE_ENDED) {
                setState(STATE_READY);
            }
        }
    }

    public void stop() {
        main.removeCallbacks(ready);
        setState(STATE_IDLE);
        sink.flush();
    }

    public void release() {
        listeners.clear();
        stop();
        sink.reset();
    }

    private void setState(int state) {
        if (this.state != state) {
            this.state = state;
            for (Listener listener : listeners) {
                listener.onPlaybackStateChanged(state);
            }
        }
        updatePlaying();
    }

    private void updatePlaying() {
        boolean now = isPlaying();
        if (now == playing) {
            return;
        }
        playing = now;
        main.removeCallbacks(tick);
        if (now) {
            main.postDelayed(tick, TICK_MS);
        }
        for (Listener listener : listeners) {
            listener.onIsPlayingChanged(now);
        }
    }

    /** Plays the PCM of one tick at the playback speed; at the end it repeats or ends. */
    private void tick() {
        long frames = Math.max(1, Math.round(TICK_MS * speed * sampleRate / 1000.0));
        long end = Math.min(totalFrames(), frame + frames);
        ByteBuffer span = pcm.duplicate().order(ByteOrder.LITTLE_ENDIAN);
        span.limit((int) (end * frameBytes)).position((int) (frame * frameBytes));
        sink.handleBuffer(span);
        frame = end;
        if (frame < totalFrames()) {
            main.postDelayed(tick, TICK_MS);
        } else if (repeatMode != REPEAT_MODE_OFF) {
            frame = 0;
            main.postDelayed(tick, TICK_MS);
        } else {
            setState(STATE_ENDED);
        }
    }

    public static final class Builder {
        private final RenderersFactory renderersFactory;
        private boolean handleAudioBecomingNoisy;

        public Builder(Context context, RenderersFactory renderersFactory) {
            this.renderersFactory = renderersFactory;
        }

        /**
         * Stored but unused; Media3 pauses when audio becomes noisy.
         */
        public Builder setHandleAudioBecomingNoisy(boolean handleAudioBecomingNoisy) {
            this.handleAudioBecomingNoisy = handleAudioBecomingNoisy;
            return this;
        }

        public ExoPlayer build() {
            return new ExoPlayer(renderersFactory);
        }
    }
}

// Stand-in for Media3's SeekMap (shrunk name w0.x_2; not served here).
package w0;

public class x_2 {
    private final long durationUs;
    private final boolean seekable;

    public x_2(long durationUs, boolean seekable) {
        this.durationUs = durationUs;
        this.seekable = seekable;
    }

    public long l() {
        return durationUs;
    }

    public boolean f() {
        return seekable;
    }
}

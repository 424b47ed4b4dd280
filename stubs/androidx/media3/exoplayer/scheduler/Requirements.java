// Stand-in for Media3's Requirements (not served here).
package androidx.media3.exoplayer.scheduler;

public final class Requirements {
    public final int requirements;

    public Requirements(int requirements) {
        this.requirements = requirements;
    }
}

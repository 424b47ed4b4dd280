// Stand-in for Media3's Timeline.Period (shrunk name b0.K_2; not served here).
package b0;

public class K_2 {
    public long e;
}

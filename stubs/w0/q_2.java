// Stand-in for Media3's SeekMap.Unseekable (shrunk name w0.q_2; not served here).
package w0;

public class q_2 extends x_2 {
    public q_2(long durationUs) {
        super(durationUs, false);
    }
}

// Stand-in for a shrunk decoder-counters event (B0.a_2; not served here).
package B0;

public class a_2 {
    public final i0.a_2 a;
    public final h0.f_2 b;
    public final int c;

    public a_2(i0.a_2 a, h0.f_2 b, int c) {
        this.a = a;
        this.b = b;
        this.c = c;
    }
}

// Stand-in for a shrunk analytics event (i0.d_2; not served here).
package i0;

public class d_2 {
    public final int a;

    public d_2(int a) {
        this.a = a;
    }
}

// Stand-in for a shrunk playback-info update (androidx.recyclerview.widget.s_2; not served here).
package androidx.recyclerview.widget;

public class s_2 {
    public int b;
    public boolean d;
    public int e;
    public Object f;

    public s_2(int b, boolean d, int e, Object f) {
        this.b = b;
        this.d = d;
        this.e = e;
        this.f = f;
    }
}

// Stand-in for a shrunk value callback (t0.f_2; not served here).
package t0;

public class f_2 {
    public Object b;

    public void a(Object value) {
        b = value;
    }
}

// Stand-in for Media3's audio event dispatcher (shrunk name j0.n_2; not served here).
package j0;

public class n_2 {
    public final Object a, b;

    public n_2(Object handler, Object listener) {
        a = handler;
        b = listener;
    }
}

// Stand-in for Media3's audio renderer (shrunk name j0.O; not served here).
package j0;

public class O {
    public final n_2 P0;

    public O(n_2 P0) {
        this.P0 = P0;
    }
}

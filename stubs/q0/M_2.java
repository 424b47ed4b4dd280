// Stand-in for Media3's progressive media period (shrunk name q0.M_2; not served here).
package q0;

import w0.x_2;

public class M_2 {
    public x_2 I;
    public Object A;
    public long J;
    public boolean K, P, E;
    public int L;
    public N_2 p = new N_2();

    // Marks the period prepared.
    public void w() {
        E = true;
    }
}

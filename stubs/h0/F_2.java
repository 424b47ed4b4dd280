// Stand-in for ExoPlayer's player implementation (shrunk name h0.F_2; not served here).
package h0;

import b0.K_2;
import java.util.ArrayList;
import java.util.List;

public class F_2 {
    public int M, N, j0;
    public boolean O;
    public long k0;
    public a0_2 i0;
    public List<Object> x = new ArrayList<>();
    public K_2 w = new K_2();
    public i0.f_2 A = new i0.f_2();
    public U_2 u = new U_2();
    // The arguments of the last G call after the info.
    public Object[] y;

    public void G(a0_2 info, int reason, boolean positionChanged, int discontinuity, long timeUs, int transition) {
        i0 = info;
        y = new Object[] {reason, positionChanged, discontinuity, timeUs, transition};
    }
}

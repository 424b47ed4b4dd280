// Stand-in for ExoPlayer's component listener (shrunk name h0.C_2; not served here).
package h0;

import j0.M_2;
import q0.z_2;

public class C_2 implements j0.o_2, u0.v_2 {
    public final F_2 a;

    public C_2(F_2 a) {
        this.a = a;
    }

    @Override
    public void a(M_2 format) {
        a.A.i(a.A.e((z_2) a.A.m.e), 1009, format);
    }
}

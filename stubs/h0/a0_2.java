// Stand-in for ExoPlayer's PlaybackInfo (shrunk name h0.a0_2; not served here).
package h0;

import b0.M_2;
import q0.z_2;

public class a0_2 {
    public final M_2 a;
    public final z_2 b;
    public final long d, s;

    public a0_2(M_2 a, z_2 b, long d, long s) {
        this.a = a;
        this.b = b;
        this.d = d;
        this.s = s;
    }
}

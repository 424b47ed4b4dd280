// Stand-in for ExoPlayer's playlist timeline (shrunk name h0.f0_2; not served here).
package h0;

import b0.M_2;
import java.util.LinkedHashMap;

public class f0_2 extends M_2 {
    public final M_2[] h;

    public f0_2(M_2... h) {
        super(new LinkedHashMap<>());
        for (M_2 t : h) offsets.putAll(t.offsets);
        this.h = h;
    }
}

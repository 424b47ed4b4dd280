// Stand-in for Media3's Timeline (shrunk name b0.M_2; not served here): period uids and offsets.
package b0;

import java.util.Map;

public class M_2 {
    public final Map<Object, Long> offsets;

    public M_2(Map<Object, Long> offsets) {
        this.offsets = offsets;
    }

    public boolean p() {
        return offsets.isEmpty();
    }

    public K_2 g(Object uid, K_2 period) {
        Long offset = offsets.get(uid);
        if (offset == null) throw new IllegalArgumentException("no period " + uid);
        period.e = offset;
        return period;
    }
}

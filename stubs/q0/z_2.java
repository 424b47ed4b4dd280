// Stand-in for Media3's MediaPeriodId (shrunk name q0.z_2; not served here).
package q0;

import java.util.Objects;

public class z_2 {
    public final Object a;
    private final int adGroup;

    public z_2(Object a, int adGroup) {
        this.a = a;
        this.adGroup = adGroup;
    }

    public boolean b() {
        return adGroup != -1;
    }

    /**
     * Compares only uid and ad group; Media3 compares more fields.
     */
    @Override
    public boolean equals(Object o) {
        return o instanceof z_2 && ((z_2) o).a.equals(a) && ((z_2) o).adGroup == adGroup;
    }

    @Override
    public int hashCode() {
        return Objects.hash(a, adGroup);
    }
}

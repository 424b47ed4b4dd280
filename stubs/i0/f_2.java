// Stand-in for Media3's analytics collector (shrunk name i0.f_2; not served here).
package i0;

import java.util.ArrayList;
import java.util.List;
import q0.z_2;

public class f_2 {
    public final e_2 m = new e_2();
    public final List<Object[]> n = new ArrayList<>();

    public a_2 e(z_2 id) {
        return new a_2(id);
    }

    public void i(a_2 time, int event, Object data) {
        n.add(new Object[] {time, event, data});
    }
}

// Stand-in for Media3's listener set (picked name h0.U_2; not served here): keeps the queued events.
package h0;

import java.util.ArrayList;
import java.util.List;

public class U_2 {
    public final List<Object[]> a = new ArrayList<>();

    public void e(int event, Object action) {
        a.add(new Object[] {event, action});
    }
}

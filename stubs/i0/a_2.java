// Stand-in for Media3's AnalyticsListener.EventTime (shrunk name i0.a_2; not served here).
package i0;

import q0.z_2;

public class a_2 {
    public final z_2 a;

    public a_2(z_2 a) {
        this.a = a;
    }
}

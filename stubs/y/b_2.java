// Stand-in for a shrunk font callback (y.b_2; not served here).
package y;

import android.graphics.Typeface;

public class b_2 {
    public Typeface a;

    public void f(Typeface typeface) {
        a = typeface;
    }
}

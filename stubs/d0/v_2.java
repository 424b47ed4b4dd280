// Stand-in for Media3's Util (shrunk name d0.v_2; not served here).
package d0;

import android.os.Build;

public final class v_2 {
    public static final int a = Build.VERSION.SDK_INT;
}

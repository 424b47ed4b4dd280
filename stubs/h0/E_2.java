// Stand-in for ExoPlayer's media source holder (shrunk name h0.E_2; not served here).
package h0;

import b0.M_2;

public class E_2 {
    public M_2 b;
}

// Stand-in for a shrunk video-size listener event (h0.A_2; not served here).
package h0;

import b0.W_2;

public class A_2 {
    public final W_2 a;

    public A_2(W_2 a) {
        this.a = a;
    }
}

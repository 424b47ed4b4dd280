// Stand-in for Media3's VideoSize (shrunk name b0.W_2; not served here).
package b0;

public class W_2 {
    public final int a, b;

    public W_2(int width, int height) {
        a = width;
        b = height;
    }
}

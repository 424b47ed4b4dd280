// Stand-in for Media3's Assertions (shrunk name d0.a_2; not served here).
package d0;

public final class a_2 {
    public static void g(boolean state) {
        if (!state) throw new IllegalStateException();
    }
}

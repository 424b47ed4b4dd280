// Stand-in for the media period's source listener (picked name q0.N_2; not served here).
package q0;

public class N_2 {
    public Object[] a;

    public void t(long durationUs, boolean seekable, boolean live) {
        a = new Object[] {durationUs, seekable, live};
    }
}

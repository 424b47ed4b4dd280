// Stand-in for a shrunk audio event runnable (j0.l_2; not served here).
package j0;

public class l_2 implements Runnable {
    private final n_2 dispatcher;
    private final M_2 format;

    public l_2(n_2 dispatcher, M_2 format, int kind) {
        this.dispatcher = dispatcher;
        this.format = format;
    }

    @Override
    public void run() {
        ((o_2) dispatcher.b).a(format);
    }
}

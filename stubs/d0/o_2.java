// Stand-in for a shrunk Media3 value supplier (d0.o_2; not served here).
package d0;

public class o_2 {
    private final Object value;

    public o_2(Object value) {
        this.value = value;
    }

    public Object c() {
        return value;
    }
}

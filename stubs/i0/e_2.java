// Stand-in for the analytics collector's period queue (picked name i0.e_2; not served here).
package i0;

public class e_2 {
    public Object e;
}

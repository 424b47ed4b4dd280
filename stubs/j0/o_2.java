// Stand-in for Media3's audio renderer event listener (shrunk name j0.o_2; not served here).
package j0;

public interface o_2 {
    void a(M_2 format);
}

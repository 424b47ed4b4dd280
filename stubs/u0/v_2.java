// Stand-in for Media3's video renderer event listener (shrunk name u0.v_2; not served here).
package u0;

public interface v_2 {
}

// Stand-in for a shrunk audio format (j0.M_2; not served here).
package j0;

public class M_2 {
}

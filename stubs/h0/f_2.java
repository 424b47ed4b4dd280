// Stand-in for Media3's DecoderCounters (shrunk name h0.f_2; not served here).
package h0;

public class f_2 {
}

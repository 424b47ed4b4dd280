// Stand-in for Media3's UnstableApi marker (Media3 is not served here).
package androidx.media3.common.util;

public @interface UnstableApi {
}

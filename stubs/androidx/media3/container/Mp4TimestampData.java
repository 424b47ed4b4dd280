// Stand-in for Media3's Mp4TimestampData (not served here).
package androidx.media3.container;

import android.os.Parcel;

/**
 * Unlike Media3's, this is no Metadata.Entry.
 */
public final class Mp4TimestampData {
    public final long creationTimestampSeconds, modificationTimestampSeconds, timescale;

    public Mp4TimestampData(Parcel in) {
        creationTimestampSeconds = in.readLong();
        modificationTimestampSeconds = in.readLong();
        timescale = in.readLong();
    }
}

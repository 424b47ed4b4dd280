// Stand-in for Media3's MdtaMetadataEntry (not served here).
package androidx.media3.container;

import android.os.Parcel;

/**
 * Unlike Media3's, this is no Metadata.Entry.
 */
public final class MdtaMetadataEntry {
    public final String key;
    public final byte[] value;
    public final int localeIndicator, typeIndicator;

    public MdtaMetadataEntry(Parcel in) {
        key = in.readString();
        value = in.createByteArray();
        localeIndicator = in.readInt();
        typeIndicator = in.readInt();
    }
}

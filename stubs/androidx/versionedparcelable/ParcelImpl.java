// Stand-in for androidx.versionedparcelable's ParcelImpl (not served here): one byte array.
package androidx.versionedparcelable;

import android.os.Parcel;

public class ParcelImpl {
    public final byte[] data;

    public ParcelImpl(Parcel in) {
        data = in.createByteArray();
    }
}

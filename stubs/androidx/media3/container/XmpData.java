// Stand-in for Media3's XmpData (not served here).
package androidx.media3.container;

import android.os.Parcel;

public final class XmpData {
    public final byte[] data;

    public XmpData(Parcel in) {
        data = in.createByteArray();
    }
}

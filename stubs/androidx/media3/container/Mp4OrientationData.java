// Stand-in for Media3's Mp4OrientationData (not served here).
package androidx.media3.container;

import android.os.Parcel;

public final class Mp4OrientationData {
    public final int orientation;

    public Mp4OrientationData(Parcel in) {
        orientation = in.readInt();
    }
}

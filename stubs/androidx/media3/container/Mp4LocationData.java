// Stand-in for Media3's Mp4LocationData (not served here).
package androidx.media3.container;

import android.os.Parcel;

public final class Mp4LocationData {
    public final float latitude, longitude;

    public Mp4LocationData(Parcel in) {
        latitude = in.readFloat();
        longitude = in.readFloat();
    }
}

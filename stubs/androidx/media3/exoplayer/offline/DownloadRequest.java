// Stand-in for Media3's DownloadRequest (not served here).
package androidx.media3.exoplayer.offline;

import android.net.Uri;
import android.os.Parcel;

public final class DownloadRequest {
    public final String id, mimeType, customCacheKey;
    public final Uri uri;
    public final byte[] data;

    /**
     * Unlike Media3's, skips stream keys and key-set ID.
     */
    public DownloadRequest(Parcel in) {
        id = in.readString();
        uri = Uri.parse(in.readString());
        mimeType = in.readString();
        customCacheKey = in.readString();
        data = in.createByteArray();
    }
}

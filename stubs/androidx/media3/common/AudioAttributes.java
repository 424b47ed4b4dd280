// Stand-in for Media3's AudioAttributes (Media3 is not served here).
package androidx.media3.common;

/**
 * Unlike Media3's, holds only content type, no usage.
 */
public final class AudioAttributes {
    public final int contentType;

    private AudioAttributes(int contentType) {
        this.contentType = contentType;
    }

    public static final class Builder {
        private int contentType;

        public Builder setContentType(int contentType) {
            this.contentType = contentType;
            return this;
        }

        public AudioAttributes build() {
            return new AudioAttributes(contentType);
        }
    }
}

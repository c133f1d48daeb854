// Stand-in for Google Cast (com.google.android.gms.cast.framework): a device stand-in with no cast device; a test's own call may connect one.
package com.google.android.gms.cast;

public final class MediaLoadOptions {
    private MediaLoadOptions() {
    }

    public static final class Builder {
        public Builder() {
        }

        public MediaLoadOptions build() {
            return new MediaLoadOptions();
        }
    }
}

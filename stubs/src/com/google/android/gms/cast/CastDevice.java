// Stand-in for Google Cast (com.google.android.gms.cast.framework): a device stand-in with no cast device; a test's own call may connect one.
package com.google.android.gms.cast;

public class CastDevice {
    private final String friendlyName;

    // The stand-in's SessionManager makes one for a test's session.
    public CastDevice(String friendlyName) {
        this.friendlyName = friendlyName;
    }

    public String getFriendlyName() {
        return friendlyName;
    }
}

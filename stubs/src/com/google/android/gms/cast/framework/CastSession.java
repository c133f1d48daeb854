// Stand-in for Google Cast (com.google.android.gms.cast.framework): a device stand-in with no cast device; a test's own call may connect one.
package com.google.android.gms.cast.framework;

import com.google.android.gms.cast.CastDevice;
import com.google.android.gms.cast.framework.media.RemoteMediaClient;

import java.io.IOException;

public class CastSession extends Session {
    private final CastDevice castDevice;
    private final RemoteMediaClient remoteMediaClient = new RemoteMediaClient();
    private double volume = 1.0;
    private boolean connected = true;

    CastSession(CastDevice castDevice) {
        this.castDevice = castDevice;
    }

    public double getVolume() {
        return volume;
    }

    public void setVolume(double volume) throws IOException {
        // Only stores the clamped value, where Cast sends the volume change to the receiver
        // device.
        this.volume = Math.max(0.0, Math.min(1.0, volume));
    }

    public boolean isConnected() {
        return connected;
    }

    public RemoteMediaClient getRemoteMediaClient() {
        return connected ? remoteMediaClient : null;
    }

    public CastDevice getCastDevice() {
        return castDevice;
    }

    void disconnect() {
        connected = false;
    }
}

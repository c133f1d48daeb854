// Stand-in for Google Cast (com.google.android.gms.cast.framework): a device stand-in with no cast device; a test's own call may connect one.
package com.google.android.gms.cast.framework.media;

import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaLoadOptions;
import com.google.android.gms.cast.MediaStatus;

import java.util.ArrayList;
import java.util.List;

public class RemoteMediaClient {
    private final List<Listener> listeners = new ArrayList<>();
    private MediaInfo mediaInfo;
    private int playerState = MediaStatus.PLAYER_STATE_IDLE;

    // The stand-in's CastSession makes one per session.
    public RemoteMediaClient() {
    }

    public int getPlayerState() {
        return playerState;
    }

    public MediaInfo getMediaInfo() {
        return mediaInfo;
    }

    /**
     * Ignores the options and turns PLAYING at once, telling listeners synchronously, where Cast
     * sends a request and reports status later.
     */
    public void load(MediaInfo mediaInfo, MediaLoadOptions options) {
        this.mediaInfo = mediaInfo;
        setPlayerState(MediaStatus.PLAYER_STATE_PLAYING);
    }

    public void play() {
        setPlayerState(MediaStatus.PLAYER_STATE_PLAYING);
    }

    public void pause() {
        setPlayerState(MediaStatus.PLAYER_STATE_PAUSED);
    }

    public void addListener(Listener listener) {
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeListener(Listener listener) {
        listeners.remove(listener);
    }

    private void setPlayerState(int newState) {
        playerState = newState;
        for (Listener listener : new ArrayList<>(listeners)) {
            listener.onStatusUpdated();
        }
    }

    public interface Listener {
        void onStatusUpdated();

        void onMetadataUpdated();

        void onQueueStatusUpdated();

        void onPreloadStatusUpdated();

        void onSendingRemoteMediaRequest();

        void onAdBreakStatusUpdated();
    }
}

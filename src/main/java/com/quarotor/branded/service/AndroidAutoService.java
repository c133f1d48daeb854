/*
 * Exposes a browsable media tree and a media session that car and lock-screen clients use to pick
 * podcasts or a live stream and to control playback. The service plays nothing itself. Each
 * session callback becomes an intent sent with startForegroundService to PodcastService or
 * StreamService. The target is chosen from the application's current player type and its playing
 * flags. The session lives on the application object, so it is created once and reused by later
 * instances of this service, while onLoadChildren builds the root level itself and hands deeper
 * levels to static helpers on PodcastService.
 */
package com.quarotor.branded.service;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaDescriptionCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.view.KeyEvent;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.media.MediaBrowserServiceCompat;

import com.quarotor.branded.BrandedApplication;
import com.quarotor.branded.R;
import com.quarotor.branded.helper.Analytics;
import com.quarotor.branded.helper.Utility;
import com.quarotor.branded.model.Podcast;
import com.quarotor.branded.model.PodcastPlaylist;

import io.realm.Realm;
import io.realm.RealmResults;
import io.realm.Sort;

import java.util.ArrayList;
import java.util.List;

public class AndroidAutoService extends MediaBrowserServiceCompat {
    /**
     * Browse-tree IDs: the root ID comes from onGetRoot, the podcasts node is browsable and the
     * live node is playable; any other ID reaching onLoadChildren or playAndroidAuto is treated as
     * a podcast-level ID.
     */
    private static final String ROOT_MEDIA_ID = "rootMediaId";
    private static final String PODCASTS_MEDIA_ID = "podcastsMediaId";
    private static final String LISTEN_LIVE_MEDIA_ID = "listenLiveMediaId";

    /**
     * Custom session action names; onCustomAction matches them with equals, so a client must send
     * exactly these strings.
     */
    public static final String CUSTOM_ACTION_JUMP_BACKWARD = "jumpBack30";
    public static final String CUSTOM_ACTION_JUMP_FORWARD = "jumpForward30";

    /**
     * Holds the same token that is passed to setSessionToken.
     */
    private MediaSessionCompat.Token mSessionToken;

    /**
     * The session may be owned by the application rather than by this service; mController is
     * bound to that same session's token.
     */
    protected MediaSessionCompat mSession;
    protected MediaControllerCompat mController;

    @Override
    public void onCreate() {
        super.onCreate();

        // Browser clients need the session token from setSessionToken, so the session is set up
        // while the service is created.
        setupMediaSession();
    }

    private void setupMediaSession() {
        ComponentName mMediaButtonReceiverComponent = new ComponentName(getPackageName(), MediaButtonIntentReceiver.class.getName());

        PendingIntent pendingIntent;

        // FLAG_IMMUTABLE exists only from API 23, so older versions pass FLAG_UPDATE_CURRENT
        // alone; request code 0 with the same action means later calls update one shared
        // PendingIntent.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            //Format: flag must be one of FLAG_IMMUTABLE or FLAG_MUTABLE
            pendingIntent = PendingIntent.getBroadcast(this, 0, new Intent(Intent.ACTION_MEDIA_BUTTON), PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        } else {
            pendingIntent = PendingIntent.getBroadcast(this, 0, new Intent(Intent.ACTION_MEDIA_BUTTON), PendingIntent.FLAG_UPDATE_CURRENT);
        }

        // Reuse the application-wide session if one already exists
        if (BrandedApplication.getContext().getmSession() == null) {
            // Storing the new session on the application makes every later onCreate take the else
            // branch and reuse it instead of building a second session.
            mSession = new MediaSessionCompat(this, "tsm media session");
            BrandedApplication.getContext().setmSession(mSession);
        } else {
            mSession = BrandedApplication.getContext().getmSession();
        }

        mController = new MediaControllerCompat(this, mSession.getSessionToken());

        // These flags let the session receive hardware media buttons and transport controls, which
        // arrive at onMediaButtonEvent and the other callbacks below.
        mSession.setFlags(MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS |
                MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS);

        // An inactive session would not be offered to system or car clients as a playback target.
        mSession.setActive(true);

        // Set the session token
        mSessionToken = mSession.getSessionToken();
        // Giving the browser service this token lets clients that browse the tree control the same
        // session.
        setSessionToken(mSession.getSessionToken());

        // setCallback replaces any earlier callback, so a reused session now reports to this
        // service instance.
        mSession.setCallback(mMediaSessionCallback);
    }

    /**
     * Transport callbacks forward to the resume, stop or play helpers, then log an analytics event
     * only in car UI mode, so the same calls from other clients are not tracked under the car
     * label.
     */
    private MediaSessionCompat.Callback mMediaSessionCallback = new MediaSessionCompat.Callback() {
        @Override
        public void onPlay() {
            super.onPlay();
            System.out.println("PLAY");
            resumeAndroidAuto();

            if (Utility.isCarUiMode(AndroidAutoService.this)) {
                Analytics.getInstance(AndroidAutoService.this).trackFirebaseStreamingPlayerEvent("play", "android auto", AndroidAutoService.this);
            }
        }

        @Override
        public void onPause() {
            super.onPause();
            System.out.println("PAUSE");
            stopAndroidAuto();

            if (Utility.isCarUiMode(AndroidAutoService.this)) {
                Analytics.getInstance(AndroidAutoService.this).trackFirebaseStreamingPlayerEvent("pause", "android auto", AndroidAutoService.this);
            }
        }

        @Override
        public void onStop() {
            super.onStop();
            System.out.println("STOP");
            // Stop is handled exactly like pause, including the "pause" analytics label.
            stopAndroidAuto();

            if (Utility.isCarUiMode(AndroidAutoService.this)) {
                Analytics.getInstance(AndroidAutoService.this).trackFirebaseStreamingPlayerEvent("pause", "android auto", AndroidAutoService.this);
            }
        }

        @Override
        public void onPlayFromMediaId(String mediaId, Bundle extras) {
            super.onPlayFromMediaId(mediaId, extras);
            System.out.println("PLAY FROM MEDIA ID: " + mediaId);
            playAndroidAuto(mediaId);

            if (Utility.isCarUiMode(AndroidAutoService.this)) {
                Analytics.getInstance(AndroidAutoService.this).trackFirebaseStreamingPlayerEvent("play", "android auto", AndroidAutoService.this);
            }
        }

        @Override
        public void onPlayFromSearch(String query, Bundle extras) {
            super.onPlayFromSearch(query, extras);
            System.out.println("PLAY FROM SEARCH");
            // The query is not read; this resumes whichever player is current, as onPlay does.
            resumeAndroidAuto();

            if (Utility.isCarUiMode(AndroidAutoService.this)) {
                Analytics.getInstance(AndroidAutoService.this).trackFirebaseStreamingPlayerEvent("play", "android auto", AndroidAutoService.this);
            }
        }

        @Override
        public void onCustomAction(String action, Bundle extras) {
            super.onCustomAction(action, extras);
            // Both jumps always go to PodcastService, whatever the current player; any other
            // action name is ignored.
            if (action.equals(CUSTOM_ACTION_JUMP_BACKWARD)) {
                Intent playerIntent = new Intent(AndroidAutoService.this, PodcastService.class);
                playerIntent.setAction("com.quarotor.mycountry955.ACTION_PLAYER_BACKWARD");
                try {
                    ContextCompat.startForegroundService(AndroidAutoService.this, playerIntent);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if (action.equals(CUSTOM_ACTION_JUMP_FORWARD)) {
                Intent playerIntent = new Intent(AndroidAutoService.this, PodcastService.class);
                playerIntent.setAction("com.quarotor.mycountry955.ACTION_PLAYER_FORWARD");
                try {
                    ContextCompat.startForegroundService(AndroidAutoService.this, playerIntent);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        @Override
        public boolean onMediaButtonEvent(Intent mediaButtonEvent) {
            // Only key-down events of a media-button intent are acted on; play/pause, stop, play
            // and pause return true to mark the event consumed, and every other key, key-up or
            // action returns false.
            if (mSession != null) {
                String action = mediaButtonEvent.getAction();
                if (Intent.ACTION_MEDIA_BUTTON.equals(action)) {
                    KeyEvent event = mediaButtonEvent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
                    if (event != null && event.getAction() == KeyEvent.ACTION_DOWN) {
                        int keyCode = event.getKeyCode();

                        // The toggle reads the application's isPlaying flag: when it is true the
                        // player is stopped and a "pause" event is logged under "lock screen",
                        // otherwise the current player resumes and "play" is logged.
                        if (keyCode == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE) {
                            if (BrandedApplication.getContext().isPlaying()) {
                                stopAndroidAuto();

                                Analytics.getInstance(AndroidAutoService.this).trackFirebaseStreamingPlayerEvent("pause", "lock screen", AndroidAutoService.this);
                            } else {
                                resumeAndroidAuto();

                                Analytics.getInstance(AndroidAutoService.this).trackFirebaseStreamingPlayerEvent("play", "lock screen", AndroidAutoService.this);
                            }

                            return true;
                        } else if (keyCode == KeyEvent.KEYCODE_MEDIA_STOP) {
                            stopAndroidAuto();

                            return true;
                        } else if (keyCode == KeyEvent.KEYCODE_MEDIA_PLAY) {
                            resumeAndroidAuto();

                            return true;
                        } else if (keyCode == KeyEvent.KEYCODE_MEDIA_PAUSE) {
                            stopAndroidAuto();

                            return true;
                        }
                    }
                }
            }
            return false;
        }
    };

    @Nullable
    @Override
    public BrowserRoot onGetRoot(@NonNull String clientPackageName, int clientUid, @Nullable Bundle rootHints) {
        // Every client, whatever its package or uid, gets the same root with no extras.
        return new BrowserRoot(ROOT_MEDIA_ID, null);
    }

    @Override
    public void onLoadChildren(@NonNull final String parentMediaId,
                               @NonNull final Result<List<MediaBrowserCompat.MediaItem>> result) {
        List<MediaBrowserCompat.MediaItem> mediaItems = new ArrayList<>();

        // The root branch closes this Realm before sending the result; the other branches do not
        // close it here and pass it, with the pending result, to the PodcastService helpers.
        Realm realm = Realm.getDefaultInstance();

        // All playlists sorted by title ascending; the root branch only checks their count and the
        // podcasts branch passes them on.
        RealmResults<PodcastPlaylist> playlistItems = realm.where(PodcastPlaylist.class).findAll().sort("title", Sort.ASCENDING);

        if (parentMediaId.equals(ROOT_MEDIA_ID)) {
            // With zero playlists the root lists only "Listen Live"; one or more adds the
            // browsable "Podcasts" node first.
            if (playlistItems.size() > 0) {
                MediaDescriptionCompat.Builder builderPodcasts = new MediaDescriptionCompat.Builder();
                builderPodcasts.setMediaId(PODCASTS_MEDIA_ID);
                builderPodcasts.setIconBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.android_auto_podcasts));
                builderPodcasts.setTitle("Podcasts");

                mediaItems.add(new MediaBrowserCompat.MediaItem(builderPodcasts.build(), MediaBrowserCompat.MediaItem.FLAG_BROWSABLE));
            }

            MediaDescriptionCompat.Builder builderLiveListen = new MediaDescriptionCompat.Builder();
            builderLiveListen.setMediaId(LISTEN_LIVE_MEDIA_ID);
            builderLiveListen.setIconBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.android_auto_listen_live));
            builderLiveListen.setTitle("Listen Live");

            mediaItems.add(new MediaBrowserCompat.MediaItem(builderLiveListen.build(), MediaBrowserCompat.MediaItem.FLAG_PLAYABLE));

            // Closing before sendResult is possible because the items carry only strings and
            // decoded bitmaps, no Realm objects.
            realm.close();

            result.sendResult(mediaItems);
        } else if (parentMediaId.equals(PODCASTS_MEDIA_ID)) {
            PodcastService.generateAndroidAutoPlaylistItems(result, realm, playlistItems, mediaItems, AndroidAutoService.this);
        } else {
            // Any ID other than root or podcasts is passed on as a parent whose podcast items the
            // helper lists.
            PodcastService.generateAndroidAutoPodcastItems(result, realm, parentMediaId, mediaItems, AndroidAutoService.this);
        }
    }

    /**
     * The live ID starts StreamService directly; any other ID is looked up as a Podcast whose
     * podcastId equals it, and an unknown ID starts nothing.
     */
    private void playAndroidAuto(String mediaId) {
        if (mediaId.equals(LISTEN_LIVE_MEDIA_ID)) {
            System.out.println("SHOULD PLAY LISTEN LIVE");

            Intent playerIntent = new Intent(AndroidAutoService.this, StreamService.class);
            playerIntent.setAction("com.quarotor.mycountry955.ACTION_PLAYER_PLAY");
            try {
                ContextCompat.startForegroundService(AndroidAutoService.this, playerIntent);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            Realm realm = Realm.getDefaultInstance();
            Podcast currentPodcast = realm.where(Podcast.class).equalTo("podcastId", mediaId).findFirst();

            if (currentPodcast != null) {
                // The URL is stored on the application first, and playback starts only if the
                // application then reports a selected podcast.
                BrandedApplication.getContext().setSelectedPodcastURL(currentPodcast.getPodcastURL());

                if (BrandedApplication.getContext().getSelectedPodcast() != null) {
                    System.out.println("SHOULD PLAY PODCAST");

                    Intent playerIntent = new Intent(AndroidAutoService.this, PodcastService.class);
                    playerIntent.setAction("com.quarotor.mycountry955.ACTION_PLAYER_PLAY_REMOTE");
                    try {
                        ContextCompat.startForegroundService(AndroidAutoService.this, playerIntent);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            // Closed whether or not a podcast matched, since the Realm was opened in this branch.
            realm.close();
        }
    }

    /**
     * PODCASTS sends play to PodcastService; every other player type, including LISTENLIVE, sends
     * play to StreamService; no playing-flag check is made.
     */
    private void resumeAndroidAuto() {
        if (BrandedApplication.getContext().getCurrentPlayer() == BrandedApplication.PlayerType.PODCASTS) {
            Intent playerIntent = new Intent(AndroidAutoService.this, PodcastService.class);
            playerIntent.setAction("com.quarotor.mycountry955.ACTION_PLAYER_PLAY");
            try {
                ContextCompat.startForegroundService(AndroidAutoService.this, playerIntent);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            Intent playerIntent = new Intent(AndroidAutoService.this, StreamService.class);
            playerIntent.setAction("com.quarotor.mycountry955.ACTION_PLAYER_PLAY");
            try {
                ContextCompat.startForegroundService(AndroidAutoService.this, playerIntent);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Unlike resume, a stop is sent only when the matching playing flag is true; a player type
     * that is neither PODCASTS nor LISTENLIVE sends nothing.
     */
    private void stopAndroidAuto() {
        if (BrandedApplication.getContext().getCurrentPlayer() == BrandedApplication.PlayerType.PODCASTS) {
            if (BrandedApplication.getContext().isPodcastPlaying()) {
                Intent playerIntent = new Intent(AndroidAutoService.this, PodcastService.class);
                playerIntent.setAction("com.quarotor.mycountry955.ACTION_PLAYER_STOP");
                try {
                    ContextCompat.startForegroundService(AndroidAutoService.this, playerIntent);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } else if (BrandedApplication.getContext().getCurrentPlayer() == BrandedApplication.PlayerType.LISTENLIVE) {
            if (BrandedApplication.getContext().isPlaying()) {
                Intent playerIntent = new Intent(AndroidAutoService.this, StreamService.class);
                playerIntent.setAction("com.quarotor.mycountry955.ACTION_PLAYER_STOP");
                try {
                    ContextCompat.startForegroundService(AndroidAutoService.this, playerIntent);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Ignores broadcasts that are not media-button intents or lack a KeyEvent; otherwise prints
     * the key action and calls abortBroadcast, which stops further delivery only when the
     * broadcast is ordered.
     */
    public class MediaButtonIntentReceiver extends BroadcastReceiver {
        private KeyEvent event;

        @Override
        public void onReceive(Context context, Intent intent) {
            if (!Intent.ACTION_MEDIA_BUTTON.equals(intent.getAction())) {
                return;
            }
            event = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
            if (event == null) {
                return;
            }
            try {
                System.out.println(event.getAction());
            } catch (Exception e) {

            }
            abortBroadcast();
        }
    }

    /**
     * Sets the session's playback state manually.
     *
     * @param isPlaying Is Playing State
     */
    protected void toggleMediaPlaybackState(final boolean isPlaying) {
        final PlaybackStateCompat playbackState;

        // Playing advertises only the STOP action and stopped advertises only PLAY, so a client
        // shows one control; both states report position 0 at normal speed 1.0.
        if (isPlaying) {
            playbackState = new PlaybackStateCompat.Builder()
                    .setActions(PlaybackStateCompat.ACTION_STOP)
                    .setState(PlaybackStateCompat.STATE_PLAYING, 0, 1.0f).build();
        } else {
            playbackState = new PlaybackStateCompat.Builder()
                    .setActions(PlaybackStateCompat.ACTION_PLAY)
                    .setState(PlaybackStateCompat.STATE_STOPPED, 0, 1.0f).build();
        }

        mSession.setPlaybackState(playbackState);
    }
}

/*
 * Plays podcast episodes through the single ExoPlayer kept in BrandedApplication. It also keeps
 * the Realm cache of playlists, episodes, saved progress and downloads. Start intents arrive in
 * onStartCommand and are routed to play, stop or 30-second jumps. play chooses a remote URL or a
 * downloaded file path, then builds or resumes the player, posts the notification and starts a
 * once-a-second loop that broadcasts the position and saves it to Realm. Player callbacks feed
 * back in: reaching ready publishes session metadata and seeks to the saved position, and reaching
 * the end selects the next episode. The static helpers download episode files, fetch playlist JSON
 * over Volley into Realm and turn cached rows into Android Auto media items, each opening its own
 * Realm instance or using one it is handed.
 */
package com.quarotor.branded.service;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaDescriptionCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.text.Html;
import android.text.format.DateUtils;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;
import androidx.media.MediaBrowserServiceCompat;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource;
import com.quarotor.branded.BrandedApplication;
import com.quarotor.branded.PodcastPlaylistFragment;
import com.quarotor.branded.R;
import com.quarotor.branded.activity.MainActivity;
import com.quarotor.branded.helper.Analytics;
import com.quarotor.branded.helper.CarbonHelper;
import com.quarotor.branded.helper.Utility;
import com.quarotor.branded.model.AlertChannel;
import com.quarotor.branded.model.BrandedJsonObjectRequest;
import com.quarotor.branded.model.CompletionHandler;
import com.quarotor.branded.model.GenericPodcast;
import com.quarotor.branded.model.Podcast;
import com.quarotor.branded.model.PodcastPlaylist;
import com.quarotor.branded.model.UserPodcast;
import com.quarotor.branded.model.VolleySingleton;
import com.quarotor.branded.receiver.NotificationPodcastPlayerBroadcastReceiver;

import io.realm.Realm;
import io.realm.RealmResults;
import io.realm.Sort;

import java.io.BufferedInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds on StreamService and uses its inherited fields: the media session, Wi-Fi lock, stream
 * URL, noisy-audio receiver and filter, and track names. It also listens for audio focus itself,
 * so a podcast can pause or duck when another app takes the audio.
 */
public class PodcastService extends StreamService implements AudioManager.OnAudioFocusChangeListener {
    //ACTIONS
    public static final String ACTION_PLAYER_PLAY_REMOTE = "com.quarotor.mycountry955.ACTION_PLAYER_PLAY_REMOTE";
    /**
     * These three actions, plus the play and stop actions from StreamService, are the ones
     * onStartCommand acts on. Senders must use these exact strings.
     */
    public static final String ACTION_PLAYER_PLAY_LOCAL = "com.quarotor.mycountry955.ACTION_PLAYER_PLAY_LOCAL";
    public static final String ACTION_PLAYER_FORWARD = "com.quarotor.mycountry955.ACTION_PLAYER_FORWARD";
    public static final String ACTION_PLAYER_BACKWARD = "com.quarotor.mycountry955.ACTION_PLAYER_BACKWARD";
    /**
     * Decides where play() looks for audio: REMOTE streams the episode URL, and LOCAL uses the
     * file written by DownloadFileAsync. autoPlayNext also uses it to choose which list to walk
     * for the next episode.
     */
    public enum PodcastSource {
        LOCAL,
        REMOTE
    }

    //CALLBACKS
    private Handler progressHandler = new Handler();
    /**
     * Holds the loop that is currently scheduled, so stopBroadcastProgress can remove it before a
     * new one is posted or when playback stops.
     */
    private Runnable progressRunnable;

    /**
     * True for one second after a resume seek. During that time, the ready state that the seek can
     * produce does not trigger a second seek to the saved position.
     */
    private boolean podcastResuming = false;
    /**
     * Set when focus is lost or ducked while a podcast plays. On regaining focus it allows a
     * restart when the shared player is gone. play() clears it once a start goes through.
     */
    private boolean audioInterrupted = false;

    /**
     * Starts as REMOTE, so a plain ACTION_PLAYER_PLAY before any playRemote or playLocal call
     * streams from the episode URL.
     */
    private PodcastSource currentSource = PodcastSource.REMOTE;

    /**
     * Each start intent carries one action, and an action not listed here does nothing.
     * START_NOT_STICKY means that if the system kills the service, it comes back only when another
     * start intent arrives.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();

        if (action.equals(ACTION_PLAYER_PLAY)) {
            // A plain play keeps whatever source was last chosen, so a resume from the
            // notification uses the same file or URL as before.
            play();
        } else if (action.equals(ACTION_PLAYER_PLAY_REMOTE)) {
            playRemote();
        }else if (action.equals(ACTION_PLAYER_PLAY_LOCAL)) {
            playLocal();
        } else if (action.equals(ACTION_PLAYER_STOP)) {
            // The progress loop is cancelled after stopping, so no further ticks save a position
            // for a paused episode.
            stop();
            stopBroadcastProgress();
        } else if (action.equals(ACTION_PLAYER_FORWARD)) {
            jumpForward();
        } else if (action.equals(ACTION_PLAYER_BACKWARD)) {
            jumpBackward();
        }

        // Don't restart the service if it gets killed
        return START_NOT_STICKY;
    }

    /**
     * Broadcasts progress and saves it once a second, for as long as the shared player exists. The
     * first tick is posted right away, not after a second.
     */
    private void broadcastProgress() {
        // Cancelling first keeps at most one loop posted. Calling this twice without it would
        // double the broadcasts and the database writes.
        stopBroadcastProgress();
        progressRunnable = new Runnable() {
            public void run() {
                // The loop ends by itself once the shared player is gone, because it only reposts
                // from inside this check.
                if (BrandedApplication.getContext().getmPlayer() != null) {
                    Intent intent = new Intent(BROADCAST_PLAYER_PROGRESS);

                    //GET PROGRESS
                    long duration = BrandedApplication.getContext().getmPlayer().getDuration();
                    double cur = BrandedApplication.getContext().getmPlayer().getCurrentPosition();
                    // This is the fraction of the episode played: 90,000 ms into 1,800,000 ms
                    // gives 0.05. A zero duration gives NaN or infinity through double division,
                    // and savePodcastProgress ignores both.
                    double progressPercent = cur / duration;

                    //BROADCAST PROGRESS
                    intent.putExtra("progress", progressPercent);
                    // Duration and time are sent as Doubles in milliseconds, alongside the
                    // fraction under "progress".
                    intent.putExtra("duration", Double.valueOf(duration));
                    intent.putExtra("time", Double.valueOf(cur));

                    sendBroadcast(intent);

                    //SAVE PROGRESS
                    savePodcastProgress(progressPercent);

                    if (progressHandler != null) {
                        // The runnable reschedules itself one second later on the same handler.
                        progressHandler.postDelayed(this, 1000);
                    }
                }
            }
        };

        progressHandler.post(progressRunnable);
    }

    private void stopBroadcastProgress() {
        if (progressHandler != null) {
            if (progressRunnable != null) {
                progressHandler.removeCallbacks(progressRunnable);
            }
        }
    }

    //*************************************************************************************************
    // BASIC PLAYBACK
    //*************************************************************************************************
    @Override
    protected void createPlayer() {
        // Only one ExoPlayer lives in BrandedApplication. The previous one is released and cleared
        // before a new one replaces it, which frees its decoders and connections.
        if (BrandedApplication.getContext().getmPlayer() != null) {
            // The player is released before the new one is built, because release frees the old
            // instance's decoders and connections.
            BrandedApplication.getContext().getmPlayer().release();
            BrandedApplication.getContext().setmPlayer(null);
        }

        BrandedApplication.getContext().setmPlayer(new ExoPlayer.Builder(this).build());

        MediaSource mediaSource = null;
        // The media source reads streamURL, which play() sets just before the player is set up. It
        // is parsed as a URI and fetched through the HTTP data source factory.
        DataSource.Factory dataSourceFactory = new DefaultHttpDataSource.Factory();
        mediaSource = new ProgressiveMediaSource.Factory(dataSourceFactory)
                .createMediaSource(MediaItem.fromUri(Uri.parse(this.streamURL)));

        //CREATE WIFI LOCK (another episode while one plays: the lock it holds goes with it)
        if (wifiLock != null && wifiLock.isHeld()) {
            wifiLock.release();
        }
        WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        // The lock is only created here. play() acquires it after setup and stop() releases it.
        wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, "mylock");
        AudioManager mAudioManager = (AudioManager) getSystemService(AUDIO_SERVICE);

        //REQUEST FOCUS
        mAudioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);

        // The listener is attached before prepare, so the ready and ended transitions reach
        // onPlayerStateChanged.
        BrandedApplication.getContext().getmPlayer().addListener( this);
        BrandedApplication.getContext().getmPlayer().setMediaSource(mediaSource);
        BrandedApplication.getContext().getmPlayer().prepare();
        // Playback starts by itself once prepare has buffered enough; no separate play call
        // follows.
        BrandedApplication.getContext().getmPlayer().setPlayWhenReady(true);
    }

    /**
     * Leaves the shared player alive. It only switches the notification to its paused form, then
     * leaves the foreground state with the false argument, which keeps the notification so
     * playback can be resumed from it.
     */
    @Override
    protected void releasePlayer() {
        sendNotification(false);
        stopForeground(false);
    }

    /**
     * Posts the player notification as a foreground notification in both states: a Pause button
     * while playing and a Play button while paused.
     */
    @Override
    protected void sendNotification(boolean playing) {
        // Depending on Android API version, display notification
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN && BrandedApplication.getContext().getSelectedPodcast() != null) {
            PendingIntent pendingIntent = null;
            // FLAG_IMMUTABLE exists from API 23, so older releases get the update flag alone.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                pendingIntent = PendingIntent.getActivity(getApplicationContext(), 0, new Intent(getApplicationContext(),
                                MainActivity.class),
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            } else {
                pendingIntent = PendingIntent.getActivity(getApplicationContext(), 0, new Intent(getApplicationContext(),
                                MainActivity.class),
                        PendingIntent.FLAG_UPDATE_CURRENT);
            }

            //BITMAP
            Bitmap bm = BitmapFactory.decodeResource(getResources(), R.drawable.notification_logo);

            //SETUP PLAYBACK INTENTS
            Intent switchIntent = new Intent(this, NotificationPodcastPlayerBroadcastReceiver.class);
            PendingIntent pendingSwitchIntent = null;
            // The single button toggles. While playing it sends the stop broadcast under the Pause
            // label, and while paused it sends the play broadcast.
            if (playing) {
                switchIntent.setAction(BROADCAST_PLAYER_STOP);
            } else {
                switchIntent.setAction(BROADCAST_PLAYER_PLAY);
            }

            // From API 31 a broadcast PendingIntent needs an explicit mutability flag, so it is
            // marked immutable there.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                pendingSwitchIntent = PendingIntent.getBroadcast(this, 0, switchIntent,
                        PendingIntent.FLAG_IMMUTABLE);
            } else {
                pendingSwitchIntent = PendingIntent.getBroadcast(this, 0, switchIntent, 0);
            }


            //BUILD NOTIFICATION
            final NotificationCompat.Builder notification = new NotificationCompat.Builder(this,
                    "branded_stream_notification_channel")
                    .setPriority(NotificationCompat.PRIORITY_HIGH)
                    .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                    .setContentTitle(getResources().getString(R.string.app_name))
                    .setTicker(BrandedApplication.getContext().getSelectedPodcast().getTitle())
                    .setContentText(BrandedApplication.getContext().getSelectedPodcast().getTitle())
                    .setSmallIcon(R.drawable.ic_notification)
                    .setContentIntent(pendingIntent)
                    .setStyle(new androidx.media.app.NotificationCompat.MediaStyle()
                            .setShowActionsInCompactView(0)
                            .setMediaSession(mSession.getSessionToken()))
                    .setShowWhen(false);


            // Both branches call startForeground. Only the playing one is marked ongoing, so only
            // the paused notification can be swiped away.
            if (playing) {
                if (bm != null) {
                    notification.setLargeIcon(bm);
                }
                // This is the first and only action, which setShowActionsInCompactView(0) shows in
                // the collapsed media view.
                notification.addAction(R.drawable.notification_pause, "Pause", pendingSwitchIntent); // #0
                notification.setOngoing(true);
                // Any exception from startForeground is printed and swallowed, so it does not
                // propagate out of the notification update or its callers.
                try {
                    startForeground(NOTIFICATION_ID, notification.build());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                if (bm != null) {
                    notification.setLargeIcon(bm);
                }
                notification.addAction(R.drawable.notification_play, "Play", pendingSwitchIntent);
                try {
                    startForeground(NOTIFICATION_ID, notification.build());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Publishes the selected episode to the media session: the episode title, the app name as
     * artist, the cover image URL, and the player's duration in milliseconds when a player exists.
     * It is called from the ready state, when ExoPlayer knows the duration, and it relies on a
     * selected podcast being set.
     */
    private void updateMediaMetaData() {
        MediaMetadataCompat.Builder metadataCompat = new MediaMetadataCompat.Builder();
        metadataCompat.putText(MediaMetadataCompat.METADATA_KEY_TITLE,
                BrandedApplication.getContext().getSelectedPodcast().getTitle());
        metadataCompat.putText(MediaMetadataCompat.METADATA_KEY_ARTIST,
                this.getString(R.string.app_name));
        metadataCompat.putString(MediaMetadataCompat.METADATA_KEY_ALBUM_ART_URI,
                BrandedApplication.getContext().getSelectedPodcast().getImageURL());

        if (BrandedApplication.getContext().getmPlayer() != null) {
            metadataCompat.putLong(MediaMetadataCompat.METADATA_KEY_DURATION,
                    BrandedApplication.getContext().getmPlayer().getDuration());
        }

        mSession.setMetadata(metadataCompat.build());
    }

    @Override
    protected void toggleMediaPlaybackState(boolean playing) {
        // Publish new playstate to session
        long startPosition = 0;
        // The position is only read while something plays. A paused state is published at position
        // 0.
        if (BrandedApplication.getContext().isPlaying()) {
            startPosition = BrandedApplication.getContext().getmPlayer().getCurrentPosition();
        }

        PlaybackStateCompat mPlaybackState = null;

        //SETUP ANDROID AUTO PLAYBACK USING EXOPLAYER
        PlaybackStateCompat.CustomAction jumpBackwardAction = new PlaybackStateCompat.CustomAction.Builder(
                CUSTOM_ACTION_JUMP_BACKWARD, "backward", R.drawable.android_auto_jump_backward)
                .build();

        PlaybackStateCompat.CustomAction jumpForwardAction = new PlaybackStateCompat.CustomAction.Builder(
                CUSTOM_ACTION_JUMP_FORWARD, "forward", R.drawable.android_auto_jump_forward)
                .build();

        // Both states carry the two jump actions, so controllers show the 30-second buttons either
        // way. Only the standard play/pause action switches.
        if (playing) {
            // A speed of 1 lets media controllers move their displayed position forward from
            // startPosition while the state is playing.
            mPlaybackState = new PlaybackStateCompat.Builder()
                    .setActions(PlaybackStateCompat.ACTION_PAUSE)
                    .addCustomAction(jumpBackwardAction)
                    .addCustomAction(jumpForwardAction)
                    .setState(PlaybackStateCompat.STATE_PLAYING, startPosition, 1)
                    .build();
        } else {
            mPlaybackState = new PlaybackStateCompat.Builder()
                    .setActions(PlaybackStateCompat.ACTION_PLAY)
                    .addCustomAction(jumpBackwardAction)
                    .addCustomAction(jumpForwardAction)
                    .setState(PlaybackStateCompat.STATE_PAUSED, startPosition, 1)
                    .build();
        }

        mSession.setPlaybackState(mPlaybackState);
    }

    //*************************************************************************************************
    // AUDIO FOCUS & HEADPHONE REMOVAL
    //*************************************************************************************************
    //**********************************************
    //AUDIO HANDLERS
    //**********************************************
    @Override
    public void onAudioFocusChange(int focusChange) {
        // Reacts to the system's focus changes for this service. Losses pause or duck only while a
        // podcast is what plays, and a gain restores volume and may restart a player that no
        // longer exists.
        switch (focusChange) {
            // A gain can follow any of the three loss cases below. The volume is restored
            // unconditionally whenever a player exists.
            case AudioManager.AUDIOFOCUS_GAIN:
                System.out.println("AUDIO FOCUS GAIN");
                //CHECK FOR NOT ANDROID AUTO
                if (audioInterrupted && Utility.isCarUiMode(PodcastService.this) == false && BrandedApplication.getContext().getCurrentPlayer() == BrandedApplication.PlayerType.PODCASTS) {
                    audioInterrupted = false;
                    if (BrandedApplication.getContext().getmPlayer() == null) {
                        try {
                            Intent intent = new Intent(PodcastService.this, PodcastService.class);
                            intent.setAction(ACTION_PLAYER_PLAY);
                            ContextCompat.startForegroundService(PodcastService.this, intent);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }

                // This undoes any ducking to 0.05, whichever loss came before.
                if (BrandedApplication.getContext().getmPlayer() != null) {
                    System.out.println("ANDROID AUTO SHOULD RAISE VOLUME");
                    BrandedApplication.getContext().getmPlayer().setVolume(1.0f);
                }

                break;
            // Acts only while a podcast is the thing playing. Outside car mode it sends itself a
            // stop intent, which pauses and posts the paused notification. In car mode it keeps
            // playing at 5% volume instead.
            case AudioManager.AUDIOFOCUS_LOSS:
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                System.out.println("AUDIO FOCUS LOSS PODCAST");
                if (BrandedApplication.getContext().isPlaying() && BrandedApplication.getContext().isPodcastPlaying()) {
                    audioInterrupted = true;
                    if (Utility.isCarUiMode(PodcastService.this) == false) {
                        try {
                            Intent intent = new Intent(PodcastService.this, PodcastService.class);
                            intent.setAction(ACTION_PLAYER_STOP);
                            ContextCompat.startForegroundService(PodcastService.this, intent);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else {
                        System.out.println("ANDROID AUTO SHOULD LOWER VOLUME");
                        BrandedApplication.getContext().getmPlayer().setVolume(0.05f);
                    }

                }
                break;
            // Ducks to 0.05 both in and out of car mode and records the interruption, so the next
            // gain raises the volume back to 1.0.
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                if (BrandedApplication.getContext().isPlaying() && BrandedApplication.getContext().isPodcastPlaying()) {
                    System.out.println("AUDIO FOCUS LOSS DUCK");
                    //LOWER VOLUME INSTEAD OF DOING SOMETHING
                    System.out.println("ANDROID AUTO SHOULD LOWER VOLUME");
                    audioInterrupted = true;
                    BrandedApplication.getContext().getmPlayer().setVolume(0.05f);
                }
                break;
        }
    }

    //*************************************************************************************************
    // PLAYBACK ACTIONS
    //*************************************************************************************************
    private void playRemote() {
        // Without a selected podcast there is nothing to play. The source is then left unchanged
        // and play() is not called.
        if (BrandedApplication.getContext().getSelectedPodcast() != null) {
            currentSource = PodcastSource.REMOTE;
            play();
        }
    }

    /**
     * Like playRemote, but makes play() use the downloaded file for the selected podcast.
     */
    private void playLocal() {
        if (BrandedApplication.getContext().getSelectedPodcast() != null) {
            currentSource = PodcastSource.LOCAL;
            play();
        }
    }

    /**
     * The method is synchronized on the service, but the start it posts runs later on the handler,
     * outside that lock.
     */
    @Override
    protected synchronized void play() {
        BrandedApplication.getContext().setCurrentPlayer(BrandedApplication.PlayerType.PODCASTS);
        int delay = 0;
        // If the live stream, a non-podcast player, is playing, StreamService is told to stop. The
        // podcast start then waits 1000 ms, giving that stop time to run before the shared player
        // is replaced. Otherwise the start runs on the next handler turn.
        if (BrandedApplication.getContext().isPlaying() && BrandedApplication.getContext().isPodcastPlaying() == false) {
            Intent intent = new Intent(PodcastService.this, StreamService.class);
            intent.setAction(ACTION_PLAYER_STOP);
            ContextCompat.startForegroundService(PodcastService.this, intent);
            delay = 1000;
        }

        // The podcast flag is set before the delayed start, so isPodcastPlaying is already true
        // while the start is pending.
        BrandedApplication.getContext().setPodcastPlaying(true);
        //NOW PLAY NEW STREAMURL
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // This stays empty when no podcast is selected, or when a LOCAL episode has no
                // download. In both cases the player setup below is skipped.
                String tmpStreamURL = "";

                if (BrandedApplication.getContext().getSelectedPodcast() != null) {
                    if (currentSource == PodcastSource.REMOTE) {
                        //SET EXTERNAL URL
                        BrandedApplication.getContext().setExternalStreamURL(BrandedApplication.getContext().getSelectedPodcast().getPodcastURL());
                        BrandedApplication.getContext().setDownloadedStreamPath(null);
                        tmpStreamURL = BrandedApplication.getContext().getExternalStreamURL();
                        System.out.println("PLAYING REMOTELY: " + tmpStreamURL);
                    } else {
                        // The file path is the app's external files directory joined with the
                        // stored downloadPath. DownloadFileAsync uses the same concatenation when
                        // it writes the file, so the two paths agree.
                        if (isPodcastDownloaded(BrandedApplication.getContext().getSelectedPodcast().getPodcastURL())) {
                            //USE DOWNLOADED FILE
                            Realm realm = Realm.getDefaultInstance();
                            UserPodcast podcast = realm.where(UserPodcast.class)
                                    .equalTo("podcastURL",
                                            BrandedApplication.getContext().getSelectedPodcast().getPodcastURL()).findFirst();
                            if (podcast != null) {
                                String downloadPath = BrandedApplication.getContext().getExternalFilesDir(null) + podcast.getDownloadPath();
                                BrandedApplication.getContext().setExternalStreamURL(null);
                                BrandedApplication.getContext().setDownloadedStreamPath(downloadPath);
                            }
                            realm.close();
                            // The path is read back from the application, so it is only as current
                            // as the last time it was set.
                            tmpStreamURL = BrandedApplication.getContext().getDownloadedStreamPath();
                            System.out.println("PLAYING LOCALLY: " + tmpStreamURL);
                        }
                    }
                }

                // Starts or resumes only for a new URL, or for the same URL when nothing plays.
                // For example, if the same episode URL is already playing, this whole block is
                // skipped and only the notification and progress loop below are refreshed.
                if (tmpStreamURL != null && tmpStreamURL.isEmpty() == false &&
                        ((tmpStreamURL.equals(streamURL) == false) || BrandedApplication.getContext().isPlaying() == false)) {
                    // With the same URL and a live player, playback resumes in place, keeping the
                    // buffered media and position. A different URL goes through setupMediaPlayer
                    // instead.
                    if (tmpStreamURL.equals(streamURL) && BrandedApplication.getContext().getmPlayer() != null) {
                        BrandedApplication.getContext().getmPlayer().setPlayWhenReady(true);
                        streamURL = tmpStreamURL;
                    } else {
                        streamURL = tmpStreamURL;
                        setupMediaPlayer();
                    }

                    // A start that went through clears any recorded interruption, so a later focus
                    // gain does not restart playback again.
                    audioInterrupted = false;

                    //SET WIFI LOCK
                    if (wifiLock != null) {
                        // The lock is held while playing so streaming over Wi-Fi continues with
                        // the screen off. stop() releases it.
                        wifiLock.acquire();
                    }

                    //DOWNLOAD METADATA
                    downloadOnAirInfo();

                    //UPDATE SESSION
                    toggleMediaPlaybackState(true);

                    //CHECK FOR NOISY AUDIO
                    if (noisyAudioStreamReceiver != null && headphonesUnpluggedIntentFilter != null) {
                        registerReceiver(noisyAudioStreamReceiver, headphonesUnpluggedIntentFilter);
                    }
                }

                // Send the started foreground notification.
                sendNotification(true);
                // the podcast's player is in place now, not the live stream's
                broadcastProgress();
            }
        }, delay);
    }

    /**
     * Pauses rather than releases, so the shared player and its position survive. A later play of
     * the same URL can then resume in place.
     */
    @Override
    protected synchronized void stop() {
        // The teardown runs only while something plays. releasePlayer below always runs, so even a
        // stop while idle posts the paused notification.
        if (BrandedApplication.getContext().isPlaying() == true) {
            // The podcast flag is cleared before pausing, so focus handling no longer treats a
            // podcast as active.
            BrandedApplication.getContext().setPodcastPlaying(false);
            pause();

            if (wifiLock != null && wifiLock.isHeld()) {
                wifiLock.release();
            }

            toggleMediaPlaybackState(false);

            // Unregister the noisy audio receiver.
            if (noisyAudioStreamReceiver != null) {
                // Unregistering a receiver that was never registered throws
                // IllegalArgumentException. It is caught here, for example when stop follows a
                // play that skipped registration.
                try {
                    unregisterReceiver(noisyAudioStreamReceiver);
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                }
            }

            // Clears the inherited track fields so no old title lingers after a stop.
            artistName = "";
            trackName = "";
        }

        releasePlayer();
    }

    /**
     * The superclass handler runs first. Then READY publishes metadata and, only when playback is
     * wanted, seeks to the saved position; ENDED moves on to the next episode.
     */
    @Override
    public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
        super.onPlayerStateChanged(playWhenReady, playbackState);

        //SETUP MEDIA SESSION FOR ANDROID AUTO
        if (playbackState == Player.STATE_READY) {
            updateMediaMetaData();

            //SETUP PROGRESS TO SAVED TIME
            if (playWhenReady) {
                resumeFromLastSavedProgress();
            }
        } else if (playbackState == Player.STATE_ENDED) {
            autoPlayNext();
        }
    }

    /**
     * Stops output while keeping the player, its media and its position.
     */
    private void pause() {
        BrandedApplication.getContext().getmPlayer().setPlayWhenReady(false);
    }

    /**
     * Finds the episode after the selected one and plays it from the same source. LOCAL walks
     * every downloaded episode ordered by downloadPath descending. REMOTE walks the selected
     * episode's playlist ordered by date descending, so "next" means the next older episode.
     */
    private void autoPlayNext() {
        Realm realm = Realm.getDefaultInstance();

        RealmResults<Podcast> realmPlaylist = null;
        RealmResults<UserPodcast> realmDownloadPlaylist = null;

        if (currentSource != PodcastSource.REMOTE) {
            realmDownloadPlaylist = realm.where(UserPodcast.class)
                    .notEqualTo("downloadPath", "")
                    .findAll()
                    .sort("downloadPath", Sort.DESCENDING);

            // The -999 sentinel keeps i == index + 1 false until the selected URL is found. The
            // match sets index = i, and the following pass plays that entry. For downloads A, B, C
            // with B selected, i = 1 matches and i = 2 plays C. When the selected episode is last
            // or absent, nothing plays.
            int index = -999;
            for (int i = 0; i < realmDownloadPlaylist.size(); i++) {
                UserPodcast curPodcast = realmDownloadPlaylist.get(i);

                if (BrandedApplication.getContext().getSelectedPodcastURL().equals(curPodcast.getPodcastURL())) {
                    index = i;
                }

                if (i == (index + 1)) {
                    //PLAY NEXT PODCAST
                    BrandedApplication.getContext().setSelectedPodcastURL(curPodcast.getPodcastURL());
                    // playLocal posts its start to a handler, so it runs after this Realm is
                    // closed.
                    playLocal();
                    break;
                }
            }
        } else {
            if (BrandedApplication.getContext().getSelectedPodcast() != null) {
                GenericPodcast selectedPodcast = BrandedApplication.getContext().getSelectedPodcast();

                realmPlaylist = realm.where(Podcast.class)
                        .equalTo("playlistId",
                                selectedPodcast.getPlaylistId())
                        .findAll()
                        .sort("date", Sort.DESCENDING);

                // The same sentinel scan runs over the playlist. With the newest first, the entry
                // after the match is the previous release.
                int index = -999;
                for (int i = 0; i < realmPlaylist.size(); i++) {
                    Podcast curPodcast = realmPlaylist.get(i);

                    if (BrandedApplication.getContext().getSelectedPodcastURL().equals(curPodcast.getPodcastURL())) {
                        index = i;
                    }

                    if (i == (index + 1)) {
                        //PLAY NEXT PODCAST
                        BrandedApplication.getContext().setSelectedPodcastURL(curPodcast.getPodcastURL());
                        playRemote();
                        break;
                    }
                }
            }
        }

        realm.close();

        // The autoplay event is logged for whichever podcast is selected at this point, even when
        // no next episode was found.
        if (BrandedApplication.getContext().getSelectedPodcast() != null) {
            //LOG PODCAST
            Analytics.getInstance(PodcastService.this).trackFirebasePodcastPlayerEvent(Analytics.PodcastPlayerEvent.AUDIO_PLAYBACK, "autoplay",
                    BrandedApplication.getContext().getSelectedPodcast(), PodcastService.this);
        }
    }

    //*************************************************************************************************
    // SKIP ACTIONS
    //*************************************************************************************************
    private void jumpForward() {
        // Acts only on a playing podcast with a player; otherwise it just refreshes the
        // notification in its paused form. It seeks 30,000 ms ahead and saves the position read
        // back after the seek: 600,000 ms into 1,800,000 ms becomes 630,000, saved as 0.35.
        if (BrandedApplication.getContext().isPodcastPlaying() && BrandedApplication.getContext().getmPlayer() != null) {
            //SEEK TO 30 SECONDS FORWARD
            BrandedApplication.getContext().getmPlayer().seekTo(BrandedApplication.getContext().getmPlayer().getCurrentPosition() + 30000);

            //SAVE PROGRESS
            long duration = BrandedApplication.getContext().getmPlayer().getDuration();
            double curPosition = BrandedApplication.getContext().getmPlayer().getCurrentPosition();
            double progressPercent = curPosition / duration;
            savePodcastProgress(progressPercent);

            if (BrandedApplication.getContext().getSelectedPodcast() != null) {
                Analytics.getInstance(BrandedApplication.getContext()).trackFirebasePodcastEvent("fast forward",
                        BrandedApplication.getContext().getSelectedPodcast(), null, BrandedApplication.getContext());
            }
        } else {
            sendNotification(false);
        }
    }

    private void jumpBackward() {
        // Mirrors jumpForward with 30,000 ms subtracted: 630,000 ms of 1,800,000 goes back to
        // 600,000, saved as about 0.333. It logs a rewind event instead.
        if (BrandedApplication.getContext().isPodcastPlaying() && BrandedApplication.getContext().getmPlayer() != null) {
            //SEEK TO 30 SECONDS BACKWARD
            BrandedApplication.getContext().getmPlayer().seekTo(BrandedApplication.getContext().getmPlayer().getCurrentPosition() - 30000);

            long duration = BrandedApplication.getContext().getmPlayer().getDuration();
            double curPosition = BrandedApplication.getContext().getmPlayer().getCurrentPosition();
            double progressPercent = curPosition / duration;
            //SAVE PROGRESS
            savePodcastProgress(progressPercent);

            if (BrandedApplication.getContext().getSelectedPodcast() != null) {
                Analytics.getInstance(BrandedApplication.getContext()).trackFirebasePodcastEvent("rewind",
                        BrandedApplication.getContext().getSelectedPodcast(), null, BrandedApplication.getContext());
            }
        } else {
            sendNotification(false);
        }
    }

    private void resumeFromLastSavedProgress() {
        // Runs for a selected podcast only when no resume is already in flight. Without a saved
        // UserPodcast, the position is left as it is.
        if (BrandedApplication.getContext().getSelectedPodcast() != null && podcastResuming == false) {
            Realm realm = Realm.getDefaultInstance();

            UserPodcast savedPodcast = realm.where(UserPodcast.class)
                    .equalTo("podcastURL",
                            BrandedApplication.getContext().getSelectedPodcast().getPodcastURL())
                    .findFirst();

            // The flag is raised before the seek, because the seek can take the player back
            // through ready, which calls this method again.
            if (savedPodcast != null && savedPodcast.isValid()) {
                podcastResuming = true;
                double progressPercent = savedPodcast.getProgressTime();
                long duration = BrandedApplication.getContext().getmPlayer().getDuration();
                //CHECK IF PODCAST FINISHED
                if (savedPodcast.getProgressTime() >= .99) {
                    progressPercent = 0.0;
                }
                // The stored value is a fraction: 0.25 of 1,800,000 ms resumes at 450,000 ms.
                double resumePosition = progressPercent * duration;
                BrandedApplication.getContext().getmPlayer().seekTo((long) resumePosition);

                System.out.println("PODCAST DURATION: " + duration);
                System.out.println("PODCAST RESUMING AT: " + resumePosition);

                // After a second the guard drops and the session state is republished with the
                // position that follows the seek.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        podcastResuming = false;
                        toggleMediaPlaybackState(true);
                    }
                }, 1000);
            }

            realm.close();
        }
    }

    /**
     * Saves an episode file in the background. The handler hears onSuccess or onFailure from
     * onPostExecute, which AsyncTask runs on the main thread.
     */
    public static void downloadPodcast(String url, CompletionHandler completionHandler) {
        new DownloadFileAsync(completionHandler).execute(url);
    }

    /**
     * downloadPath also serves as the success flag. It is non-empty only after the whole file was
     * written, and it is the file name stored in UserPodcast.
     */
    static class DownloadFileAsync extends AsyncTask<String, String, String> {
        String downloadPath = "";
        String podcastURL = "";
        CompletionHandler handler;

        DownloadFileAsync(CompletionHandler completionHandler) {
            handler = completionHandler;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        /**
         * Uses only the first URL argument. The content length comes from one connection, and the
         * bytes come from a second stream opened on the same URL.
         */
        @Override
        protected String doInBackground(String... aurl) {
            int count;

            try {
                podcastURL = aurl[0];
                URL url = new URL(podcastURL);
                URLConnection connection = url.openConnection();
                connection.connect();

                // this will be useful so that you can show a typical 0-100%
                // progress bar
                int lenghtOfFile = connection.getContentLength();

                // input stream to read file - with 8k buffer
                InputStream input = new BufferedInputStream(url.openStream());

                Uri uri = Uri.parse(podcastURL);

                // Without external storage nothing is written and downloadPath stays empty, which
                // onPostExecute reports as a failure.
                if (BrandedApplication.getContext().getExternalFilesDir(null) != null) {
                    //WRITE TO EXTERNAL STORAGE
                    downloadPath = uri.getLastPathSegment();

                    // The file name is the URL's last path segment, appended directly to the
                    // directory string. play() builds the read path the same way.
                    String directoryPath = BrandedApplication.getContext().getExternalFilesDir(null) + uri.getLastPathSegment();

                    // Output stream to write file
                    OutputStream output = new FileOutputStream(directoryPath);

                    byte data[] = new byte[1024];

                    long total = 0;

                    // The percentage is bytes so far × 100 / content length: 1,250,000 of
                    // 5,000,000 bytes gives 25. A zero length throws ArithmeticException from the
                    // long division, which is caught below as a failed download. onProgressUpdate
                    // discards the published values.
                    while ((count = input.read(data)) != -1) {
                        total += count;
                        // publishing the progress....
                        int prog = (int) ((total * 100) / lenghtOfFile);

                        publishProgress("" + prog);
                        // writing data to file
                        output.write(data, 0, count);
                    }

                    // flushing output
                    output.flush();

                    // closing streams
                    output.close();
                    input.close();
                }

            } catch (Exception e) {
                // nothing (or a part) was written: not downloaded
                downloadPath = "";
                e.printStackTrace();
            }

            // The return value is unused; onPostExecute reads the fields instead.
            return null;
        }

        protected void onProgressUpdate(String... progress) {
        }

        @Override
        protected void onPostExecute(String result) {
            // Stores the download only when the episode is in the cached catalogue. An existing
            // UserPodcast gets its path and details refreshed and keeps its saved progress;
            // otherwise a new one is created. Without a catalogue entry nothing is stored, yet the
            // handler still hears success.
            if (downloadPath.isEmpty() == false) {
                //CHECK FOR EXISTING
                Realm realm = Realm.getDefaultInstance();
                RealmResults<UserPodcast> realmResults = realm.where(UserPodcast.class)
                        .equalTo("podcastURL", podcastURL).findAll();
                RealmResults<Podcast> realmPlaylist = realm.where(Podcast.class)
                        .equalTo("podcastURL", podcastURL).findAll();

                Podcast podcast = null;
                if (realmPlaylist.isEmpty() == false && realmPlaylist.first() != null) {
                    podcast = realmPlaylist.first();

                    if (realmResults.size() == 0) {
                        realm.beginTransaction();
                        UserPodcast newPodcast = realm.createObject(UserPodcast.class);
                        newPodcast.setPodcastURL(podcastURL);
                        newPodcast.setDownloadPath(downloadPath);
                        newPodcast.setPodcastId(podcast.getPodcastId());
                        newPodcast.setTitle(podcast.getTitle());
                        newPodcast.setSummary(podcast.getSummary());
                        newPodcast.setDate(podcast.getDate());
                        newPodcast.setDuration(podcast.getDuration());
                        newPodcast.setSegment(podcast.getSegment());
                        newPodcast.setShow(podcast.getShow());
                        newPodcast.setImageURL(podcast.getImageURL());
                        realm.commitTransaction();
                    } else {
                        if (realmResults.first() != null) {
                            realm.beginTransaction();
                            UserPodcast curPodcast = realmResults.first();
                            curPodcast.setPodcastURL(podcastURL);
                            curPodcast.setDownloadPath(downloadPath);
                            curPodcast.setPodcastId(podcast.getPodcastId());
                            curPodcast.setTitle(podcast.getTitle());
                            curPodcast.setSummary(podcast.getSummary());
                            curPodcast.setDate(podcast.getDate());
                            curPodcast.setDuration(podcast.getDuration());
                            curPodcast.setSegment(podcast.getSegment());
                            curPodcast.setShow(podcast.getShow());
                            curPodcast.setImageURL(podcast.getImageURL());
                            realm.commitTransaction();
                        }
                    }
                }

                realm.close();

                // getPodcast opens its own Realm, so calling it after the close above works. It is
                // called twice, once for the check and once for the event.
                if (getPodcast(podcastURL) != null) {
                    Analytics.getInstance(BrandedApplication.getContext()).trackFirebasePodcastEvent("download",
                            getPodcast(podcastURL), null, BrandedApplication.getContext());
                }

                System.out.println("DOWNLOAD PATH: " + downloadPath);
                handler.onSuccess();
            } else {
                handler.onFailure();
            }
        }
    }

    /**
     * Returns true only when the first UserPodcast with this URL has a non-empty downloadPath. A
     * row created just to hold progress has none. Every branch closes the Realm before returning.
     */
    public static boolean isPodcastDownloaded(String podcastURL) {
        Realm realm = Realm.getDefaultInstance();
        RealmResults<UserPodcast> realmResults = realm.where(UserPodcast.class)
                .equalTo("podcastURL", podcastURL).findAll();

        if (realmResults.size() > 0) {
            UserPodcast podcast = null;
            if (realmResults.first() != null) {
                podcast = realmResults.first();
                if (podcast != null && podcast.getDownloadPath() != null && podcast.getDownloadPath().isEmpty() == false) {
                    realm.close();
                    return true;
                } else {
                    realm.close();
                    return false;
                }
            } else {
                realm.close();
                return false;
            }
        } else {
            realm.close();
            return false;
        }
    }

    /**
     * Ignores exactly 0.0, anything above 1.0, and NaN (whose comparison is false), so a
     * start-of-episode tick or a zero-duration tick does not overwrite a saved position. The first
     * save creates a UserPodcast with the episode's details; later saves only change progressTime.
     */
    public static void savePodcastProgress(double progressPercent) {
        if (BrandedApplication.getContext().getSelectedPodcast() != null &&
                progressPercent != 0.0 && progressPercent <= 1.0) {
            Realm realm = Realm.getDefaultInstance();
            RealmResults<UserPodcast> realmResults = realm.where(UserPodcast.class)
                    .equalTo("podcastURL", BrandedApplication.getContext().getSelectedPodcast().getPodcastURL())
                    .findAll();

            //IF PODCAST IS NOT FOUND, CREATE NEW USER PODCAST
            if (BrandedApplication.getContext().getSelectedPodcast() != null) {
                GenericPodcast podcastDetail = BrandedApplication.getContext().getSelectedPodcast();

                if (realmResults.size() == 0) {
                    realm.beginTransaction();
                    UserPodcast newPodcast = realm.createObject(UserPodcast.class);
                    newPodcast.setPodcastURL(BrandedApplication.getContext().getSelectedPodcast().getPodcastURL());
                    newPodcast.setProgressTime(progressPercent);
                    newPodcast.setPodcastId(podcastDetail.getPodcastId());
                    newPodcast.setTitle(podcastDetail.getTitle());
                    newPodcast.setSummary(podcastDetail.getSummary());
                    newPodcast.setDate(podcastDetail.getDate());
                    newPodcast.setDuration(podcastDetail.getDuration());
                    newPodcast.setSegment(podcastDetail.getSegment());
                    newPodcast.setShow(podcastDetail.getShow());
                    newPodcast.setImageURL(podcastDetail.getImageURL());
                    realm.commitTransaction();
                } else {
                    if (realmResults.first() != null) {
                        realm.beginTransaction();
                        UserPodcast podcast = realmResults.first();
                        podcast.setPodcastURL(BrandedApplication.getContext().getSelectedPodcast().getPodcastURL());
                        podcast.setProgressTime(progressPercent);
                        realm.commitTransaction();
                    }
                }
            }

            realm.close();

            System.out.println("PODCAST PROGRESS SAVED: " + progressPercent);
        }
    }

    /**
     * Returns the saved fraction from 0 to 1, or 0.0 when the episode has no UserPodcast.
     */
    public static double getPodcastProgress(String podcastURL) {
        double podcastProgress = 0.0;

        Realm realm = Realm.getDefaultInstance();
        RealmResults<UserPodcast> realmResults = realm.where(UserPodcast.class)
                .equalTo("podcastURL", podcastURL).findAll();

        if (realmResults.size() > 0) {
            UserPodcast podcast = null;
            if (realmResults.first() != null) {
                podcast = realmResults.first();

                if (podcast != null) {
                    podcastProgress = podcast.getProgressTime();
                }
            }
        }

        realm.close();

        return podcastProgress;
    }

    /**
     * Turns an episode date into a label. It gives "TODAY" for today, the US English weekday name
     * within the last seven days, "MMM d" earlier in the current year, and "MMM d, yyyy" for other
     * years.
     */
    public static String getPodcastFormattedDate(Date date) {
        String dateString = "";

        // The cutoff is exactly seven days before now, time of day included. An episode from seven
        // days ago at a later hour still gets a weekday name, and so does any future date.
        Calendar oneWeekAgoCal = Calendar.getInstance();
        oneWeekAgoCal.add(Calendar.DAY_OF_YEAR, -7);

        //GENERATE PODCAST DATE DETAILS
        Calendar postDate = Calendar.getInstance();
        postDate.setTime(date);

        if (DateUtils.isToday(date.getTime())) {
            dateString = "TODAY";
        } else if (date.getTime() >= oneWeekAgoCal.getTime().getTime()) { //WITHIN LAST WEEK
            SimpleDateFormat dayOfWeekSDF = new SimpleDateFormat("EEEE", Locale.US);
            dateString = dayOfWeekSDF.format(date);
        } else {
            if (postDate.get(Calendar.YEAR) == Calendar.getInstance().get(Calendar.YEAR)) {
                SimpleDateFormat shortDateSDF = new SimpleDateFormat("MMM d", Locale.US);
                dateString = shortDateSDF.format(date);
            } else {
                SimpleDateFormat shortDateSDF = new SimpleDateFormat("MMM d, yyyy", Locale.US);
                dateString = shortDateSDF.format(date);
            }
        }

        return dateString;
    }

    /**
     * "Morning Show" and "Episode 4" give "Morning Show: Episode 4". An empty show name leaves the
     * episode title alone.
     */
    public static String getPodcastFormattedTitle(String show, String episodeTitle) {
        String title = "";

        if (show.isEmpty() == false) {
            title = show + ": " + episodeTitle;
        } else {
            title = episodeTitle;
        }

        return title;
    }

    //FETCH PODCAST FROM DATABASE
    public static GenericPodcast getPodcast(String podcastURL) {
        // Copies the row into a GenericPodcast so it outlives the Realm closed below. The
        // catalogue Podcast wins over UserPodcast, and a podcast known only as a UserPodcast comes
        // back without a playlist id. A null or empty URL gives null.
        GenericPodcast podcast = null;

        if (podcastURL != null && podcastURL.isEmpty() == false) {
            Realm realm = Realm.getDefaultInstance();
            Podcast firstPodcast = realm.where(Podcast.class)
                    .equalTo("podcastURL", podcastURL).findFirst();

            UserPodcast firstUserPodcast = realm.where(UserPodcast.class)
                    .equalTo("podcastURL", podcastURL).findFirst();

            if (firstPodcast != null) {
                podcast = new GenericPodcast();
                podcast.setPodcastId(firstPodcast.getPodcastId());
                podcast.setPlaylistId(firstPodcast.getPlaylistId());
                podcast.setTitle(firstPodcast.getTitle());
                podcast.setSummary(firstPodcast.getSummary());
                podcast.setDate(firstPodcast.getDate());
                podcast.setDuration(firstPodcast.getDuration());
                podcast.setSegment(firstPodcast.getSegment());
                podcast.setShow(firstPodcast.getShow());
                podcast.setImageURL(firstPodcast.getImageURL());
                podcast.setPodcastURL(firstPodcast.getPodcastURL());
            } else if (firstUserPodcast != null) {
                podcast = new GenericPodcast();
                podcast.setPodcastId(firstUserPodcast.getPodcastId());
                podcast.setTitle(firstUserPodcast.getTitle());
                podcast.setSummary(firstUserPodcast.getSummary());
                podcast.setDate(firstUserPodcast.getDate());
                podcast.setDuration(firstUserPodcast.getDuration());
                podcast.setSegment(firstUserPodcast.getSegment());
                podcast.setShow(firstUserPodcast.getShow());
                podcast.setImageURL(firstUserPodcast.getImageURL());
                podcast.setPodcastURL(firstUserPodcast.getPodcastURL());
            }

            realm.close();
        }

        return podcast;
    }

    //DOWNLOAD FEED DATA FROM CARBON
    public static void downloadPlaylistData(PodcastPlaylistFragment.ViewType viewType,
                                            String url, String playlistId, Context context, CompletionHandler completionHandler) {
        // The url argument is a path appended to the base URL for this context. PLAYLISTS replaces
        // the whole playlist list; any other view type refreshes one playlist's metadata and
        // episodes, keyed by playlistId.
        url = Utility.buildBaseUrl(context) + url;

        BrandedJsonObjectRequest jsObjRequest = new BrandedJsonObjectRequest(context, Request.Method.GET, url, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        // Volley delivers responses on the main thread by default, so these Realm
                        // writes run there.
                        Realm realm = Realm.getDefaultInstance();
                        if (realm != null) {
                            try {
                                // Server timestamps are parsed as GMT with milliseconds. A
                                // playlist whose modifiedGmt does not parse is still saved, with
                                // no updated date.
                                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS", Locale.US);
                                sdf.setTimeZone(TimeZone.getTimeZone("GMT"));

                                if (viewType == PodcastPlaylistFragment.ViewType.PLAYLISTS) {
                                    if (response.has("playlists")) {
                                        //DELETE CACHED PLAYLISTS
                                        realm.beginTransaction();
                                        // The old list is deleted and committed on its own before
                                        // any new playlist is written. Each new playlist then gets
                                        // its own transaction.
                                        RealmResults<PodcastPlaylist> delResults = realm.where(PodcastPlaylist.class).findAll();
                                        delResults.deleteAllFromRealm();
                                        realm.commitTransaction();

                                        //GENERATE NEW PLAYLISTS
                                        JSONArray playlistsArray = response.getJSONArray("playlists");
                                        for (int i = 0; i < playlistsArray.length(); i++) {
                                            JSONObject currentPlaylist = playlistsArray.getJSONObject(i);

                                            // Playlists missing _id, title or modifiedGmt are
                                            // skipped. Description and thumbnail are set only when
                                            // externalFeed has both.
                                            if (currentPlaylist.has("_id") && currentPlaylist.has("title") && currentPlaylist.has("modifiedGmt")) {
                                                realm.beginTransaction();
                                                PodcastPlaylist newPlaylist = realm.createObject(PodcastPlaylist.class);
                                                newPlaylist.setPlaylistId(currentPlaylist.getString("_id"));
                                                newPlaylist.setTitle(currentPlaylist.getString("title"));

                                                if (currentPlaylist.has("externalFeed")) {
                                                    JSONObject externalFeed = currentPlaylist.getJSONObject("externalFeed");
                                                    if (externalFeed.has("description") && externalFeed.has("thumbnail")) {
                                                        newPlaylist.setDescription(externalFeed.getString("description"));
                                                        newPlaylist.setThumbnail(CarbonHelper.parseCarbonURL(externalFeed.getString("thumbnail"), context));
                                                    }
                                                }

                                                Date modifiedDate = null;
                                                try {
                                                    modifiedDate = sdf.parse(currentPlaylist.getString("modifiedGmt"));
                                                    newPlaylist.setUpdated(modifiedDate);
                                                } catch (ParseException e) {
                                                    e.printStackTrace();
                                                }
                                                realm.commitTransaction();
                                            }
                                        }
                                    }
                                } else {
                                    JSONObject playlistObject = null;
                                    if (response.has("playlist")) {
                                        playlistObject = response.getJSONObject("playlist");

                                        //DELETE CACHED META DATA
                                        realm.beginTransaction();
                                        // Only the row for this playlistId is replaced. The title
                                        // comes from the response and the id from the argument.
                                        RealmResults<PodcastPlaylist> delPlaylistResults = realm.where(PodcastPlaylist.class)
                                                .equalTo("playlistId", playlistId).findAll();
                                        delPlaylistResults.deleteAllFromRealm();
                                        realm.commitTransaction();

                                        //GENERATE METADATA
                                        if (playlistObject.has("title") && playlistObject.has("modifiedGmt")) {
                                            realm.beginTransaction();
                                            PodcastPlaylist playlist = realm.createObject(PodcastPlaylist.class);
                                            playlist.setPlaylistId(playlistId);
                                            playlist.setTitle(playlistObject.getString("title"));

                                            if (playlistObject.has("externalFeed")) {
                                                JSONObject externalFeed = playlistObject.getJSONObject("externalFeed");
                                                if (externalFeed.has("description") && externalFeed.has("thumbnail")) {
                                                    playlist.setDescription(externalFeed.getString("description"));
                                                    playlist.setThumbnail(CarbonHelper.parseCarbonURL(externalFeed.getString("thumbnail"), context));
                                                }
                                            }

                                            Date modifiedDate = null;
                                            try {
                                                modifiedDate = sdf.parse(playlistObject.getString("modifiedGmt"));
                                                playlist.setUpdated(modifiedDate);
                                            } catch (ParseException e) {
                                                e.printStackTrace();
                                            }
                                            realm.commitTransaction();
                                        }
                                    }

                                    //DELETE CACHED PODCASTS
                                    if (playlistObject != null && playlistObject.has("items")) {
                                        // The playlist's episodes are replaced only when the
                                        // response has items. All new episodes go in one
                                        // transaction after the delete is committed.
                                        realm.beginTransaction();
                                        RealmResults<Podcast> delResults = realm.where(Podcast.class)
                                                .equalTo("playlistId", playlistId)
                                                .findAll();
                                        delResults.deleteAllFromRealm();
                                        realm.commitTransaction();

                                        JSONArray podcastArray = playlistObject.getJSONArray("items");
                                        //GENERATE PODCASTS
                                        realm.beginTransaction();
                                        for (int i = 0; i < podcastArray.length(); i++) {
                                            JSONObject podcastObject = podcastArray.getJSONObject(i);

                                            // Every item becomes a row, even when fields are
                                            // missing; absent fields stay unset.
                                            Podcast podcast = realm.createObject(Podcast.class);

                                            if (podcastObject.has("url")) {
                                                podcast.setPodcastURL(podcastObject.getString("url"));
                                            }

                                            if (podcastObject.has("_id")) {
                                                podcast.setPodcastId(podcastObject.getString("_id"));
                                            }

                                            podcast.setPlaylistId(playlistId);

                                            if (podcastObject.has("title")) {
                                                // Titles are HTML-decoded, so entities such as &amp;
                                                // become plain characters.
                                                podcast.setTitle(Html.fromHtml(podcastObject.getString("title")).toString());
                                            }

                                            if (podcastObject.has("thumbnail")) {
                                                podcast.setImageURL(CarbonHelper.parseCarbonURL(podcastObject.getString("thumbnail"), context));
                                            }

                                            if (podcastObject.has("showName")) {
                                                podcast.setShow(podcastObject.getString("showName"));
                                            }

                                            if (podcastObject.has("duration")) {
                                                // Seconds arrive as a string, are rounded, and are
                                                // integer-divided to whole minutes: "1859.6" rounds
                                                // to 1860, giving 31, and "119" gives 1.
                                                podcast.setDuration((int) Math.round(Double.parseDouble(podcastObject.getString("duration"))) / 60); //DURATION IS IN SECONDS
                                            }

                                            if (podcastObject.has("segmentName")) {
                                                podcast.setSegment(podcastObject.getString("segmentName"));
                                            }

                                            if (podcastObject.has("description")) {
                                                podcast.setSummary(podcastObject.getString("description"));
                                            }

                                            // A date that fails to parse becomes this time
                                            // yesterday; a missing date becomes now.
                                            if (podcastObject.has("createdGmt")) {
                                                String createdGMTDate = podcastObject.getString("createdGmt");
                                                try {
                                                    Date createdDate = sdf.parse(createdGMTDate);
                                                    podcast.setDate(createdDate);
                                                } catch (ParseException e) {
                                                    e.printStackTrace();
                                                    Calendar fallbackDate = Calendar.getInstance();
                                                    fallbackDate.add(Calendar.DAY_OF_YEAR, -1);
                                                    podcast.setDate(fallbackDate.getTime());
                                                }

                                            } else {
                                                podcast.setDate(new Date());
                                            }
                                        }
                                        realm.commitTransaction();
                                    }
                                }

                                // Success, a JSON error and a network error all call onSuccess, so
                                // this handler cannot tell callers whether the refresh worked.
                                completionHandler.onSuccess();
                            } catch (JSONException e) {
                                e.printStackTrace();
                                completionHandler.onSuccess();
                            }
                            realm.close();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                VolleyLog.e("Error: ", error.getMessage());
                completionHandler.onSuccess();
                System.out.println(error);
            }
        });

        // The request is only queued here; the completion handler fires later from one of the
        // listeners.
        VolleySingleton.getInstance(context).addToRequestQueue(jsObjRequest);
    }

    /**
     * Returns true only when exactly one AlertChannel is named after this playlist id. No match or
     * a duplicate gives false.
     */
    public static boolean playlistAlertExists(String playlistId) {
        Realm realm = Realm.getDefaultInstance();

        RealmResults<AlertChannel> currentChannels = realm.where(AlertChannel.class).equalTo("name", playlistId).findAll();
        boolean exists = currentChannels.size() == 1;

        realm.close();

        return exists;
    }

    public static boolean playlistAlertEnabled(String playlistId) {
        Realm realm = Realm.getDefaultInstance();

        RealmResults<AlertChannel> currentChannels = realm.where(AlertChannel.class).equalTo("name", playlistId).findAll();
        // The size check runs first, so first() is only called when exactly one row exists.
        boolean enabled = currentChannels.size() == 1 &&
                currentChannels.first().isEnabled();

        realm.close();

        return enabled;
    }


    /**
     * Appends one browsable item per cached playlist to mediaItems and sends the list. It closes
     * the Realm it was given before sending, so the caller hands that Realm over and cannot read
     * realmResults afterwards.
     */
    public static void generateAndroidAutoPlaylistItems(MediaBrowserServiceCompat.Result<List<MediaBrowserCompat.MediaItem>> result,
                                                        Realm realm, RealmResults<PodcastPlaylist> realmResults, List<MediaBrowserCompat.MediaItem> mediaItems, Context context) {
        //GENERATE BROWSABLE ITEM FOR EACH PLAYLIST
        for (PodcastPlaylist playlist : realmResults) {
            MediaDescriptionCompat.Builder builder = new MediaDescriptionCompat.Builder();
            builder.setMediaId(playlist.getPlaylistId());
            // A non-empty thumbnail URL becomes the icon URI. Otherwise the bundled station image
            // is decoded as the icon.
            if (playlist.getThumbnail().isEmpty() == false) {
                builder.setIconUri(Uri.parse(playlist.getThumbnail()));
            } else {
                builder.setIconBitmap(BitmapFactory.decodeResource(context.getResources(), R.drawable.station_image));
            }
            builder.setTitle(playlist.getTitle());

            mediaItems.add(new MediaBrowserCompat.MediaItem(
                    builder.build(), MediaBrowserCompat.MediaItem.FLAG_BROWSABLE));
        }

        realm.close();
        result.sendResult(mediaItems);
    }

    /**
     * Builds playable items for one playlist, newest first. The media id is the episode id, and
     * the subtitle is the uppercased date label, such as "TODAY" or "MONDAY". Unlike the playlist
     * variant, it leaves the Realm open for the caller.
     */
    public static void generateAndroidAutoPodcastItems(MediaBrowserServiceCompat.Result<List<MediaBrowserCompat.MediaItem>> result,
                                                          Realm realm, String playlistId, List<MediaBrowserCompat.MediaItem> mediaItems, Context context) {
        //GENERATE PLAYABLE ITEM FOR EACH PODCAST
        RealmResults<Podcast> realmResults = realm.where(Podcast.class)
                .equalTo("playlistId",
                        playlistId)
                .findAll()
                .sort("date", Sort.DESCENDING);

        for (Podcast podcast : realmResults) {
            MediaDescriptionCompat.Builder builder = new MediaDescriptionCompat.Builder();
            builder.setMediaId(podcast.getPodcastId());
            if (podcast.getImageURL().isEmpty() == false) {
                builder.setIconUri(Uri.parse(podcast.getImageURL()));
            } else {
                builder.setIconBitmap(BitmapFactory.decodeResource(context.getResources(), R.drawable.station_image));
            }
            builder.setTitle(podcast.getTitle());
            builder.setSubtitle(getPodcastFormattedDate(podcast.getDate()).toUpperCase());

            mediaItems.add(new MediaBrowserCompat.MediaItem(
                    builder.build(), MediaBrowserCompat.MediaItem.FLAG_PLAYABLE));
        }

        result.sendResult(mediaItems);
    }

    public static void preloadAndroidAutoPodcasts(Context context, CompletionHandler completionHandler) {
        // The fixed path asks for podcast playlists together with their items, so one request
        // fills both tables.
        String url = Utility.buildBaseUrl(context) + "/rest/carbon/api/playlists?isPodcast=1&items=10";

        BrandedJsonObjectRequest jsObjRequest = new BrandedJsonObjectRequest(context, Request.Method.GET, url, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        Realm realm = Realm.getDefaultInstance();
                        if (realm != null) {
                            try {
                                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS", Locale.US);
                                sdf.setTimeZone(TimeZone.getTimeZone("GMT"));

                                // When playlists are present, every cached playlist and every
                                // cached episode is deleted in one transaction. All playlists and
                                // their episodes are then rebuilt in a second transaction. A
                                // response without playlists leaves the cache untouched.
                                if (response.has("playlists")) {
                                    //DELETE CACHED PLAYLISTS
                                    realm.beginTransaction();
                                    RealmResults<PodcastPlaylist> delPlaylistResults = realm.where(PodcastPlaylist.class).findAll();
                                    delPlaylistResults.deleteAllFromRealm();

                                    RealmResults<Podcast> delPodcastResults = realm.where(Podcast.class).findAll();
                                    delPodcastResults.deleteAllFromRealm();
                                    realm.commitTransaction();

                                    //GENERATE NEW PLAYLISTS
                                    JSONArray playlistsArray = response.getJSONArray("playlists");

                                    realm.beginTransaction();
                                    for (int i = 0; i < playlistsArray.length(); i++) {
                                        JSONObject playlistObject = playlistsArray.getJSONObject(i);

                                        // Playlists missing _id, title or modifiedGmt are skipped
                                        // along with their items.
                                        if (playlistObject.has("_id") && playlistObject.has("title") && playlistObject.has("modifiedGmt")) {
                                            PodcastPlaylist playlist = realm.createObject(PodcastPlaylist.class);
                                            String currentPlaylistId = playlistObject.getString("_id");
                                            playlist.setPlaylistId(currentPlaylistId);
                                            playlist.setTitle(playlistObject.getString("title"));

                                            if (playlistObject.has("externalFeed")) {
                                                JSONObject externalFeed = playlistObject.getJSONObject("externalFeed");
                                                if (externalFeed.has("description") && externalFeed.has("thumbnail")) {
                                                    playlist.setDescription(externalFeed.getString("description"));
                                                    playlist.setThumbnail(CarbonHelper.parseCarbonURL(externalFeed.getString("thumbnail"), context));
                                                }
                                            }

                                            Date modifiedDate = null;
                                            try {
                                                modifiedDate = sdf.parse(playlistObject.getString("modifiedGmt"));
                                                playlist.setUpdated(modifiedDate);
                                            } catch (ParseException e) {
                                                e.printStackTrace();
                                            }

                                            //DOWNLOAD PODCASTS FOR PLAYLIST
                                            if (playlistObject.has("items")) {
                                                JSONArray podcastArray = playlistObject.getJSONArray("items");
                                                //GENERATE PODCASTS
                                                for (int j = 0; j < podcastArray.length(); j++) {
                                                    JSONObject podcastObject = podcastArray.getJSONObject(j);

                                                    Podcast podcast = realm.createObject(Podcast.class);

                                                    if (podcastObject.has("url")) {
                                                        podcast.setPodcastURL(podcastObject.getString("url"));
                                                    }

                                                    if (podcastObject.has("_id")) {
                                                        podcast.setPodcastId(podcastObject.getString("_id"));
                                                    }

                                                    // Each episode takes the id of the playlist that
                                                    // contains it, which generateAndroidAutoPodcastItems
                                                    // later filters on.
                                                    podcast.setPlaylistId(currentPlaylistId);

                                                    if (podcastObject.has("title")) {
                                                        podcast.setTitle(Html.fromHtml(podcastObject.getString("title")).toString());
                                                    }

                                                    if (podcastObject.has("thumbnail")) {
                                                        podcast.setImageURL(CarbonHelper.parseCarbonURL(podcastObject.getString("thumbnail"), context));
                                                    }

                                                    if (podcastObject.has("showName")) {
                                                        podcast.setShow(podcastObject.getString("showName"));
                                                    }

                                                    if (podcastObject.has("duration")) {
                                                        // Converts seconds to whole minutes, as in
                                                        // downloadPlaylistData: 1859.6 seconds is stored as
                                                        // 31.
                                                        podcast.setDuration((int) Math.round(Double.parseDouble(podcastObject.getString("duration"))) / 60); //DURATION IS IN SECONDS
                                                    }

                                                    if (podcastObject.has("segmentName")) {
                                                        podcast.setSegment(podcastObject.getString("segmentName"));
                                                    }

                                                    if (podcastObject.has("description")) {
                                                        podcast.setSummary(podcastObject.getString("description"));
                                                    }

                                                    if (podcastObject.has("createdGmt")) {
                                                        String createdGMTDate = podcastObject.getString("createdGmt");
                                                        try {
                                                            Date createdDate = sdf.parse(createdGMTDate);
                                                            podcast.setDate(createdDate);
                                                        } catch (ParseException e) {
                                                            e.printStackTrace();
                                                            Calendar fallbackDate = Calendar.getInstance();
                                                            fallbackDate.add(Calendar.DAY_OF_YEAR, -1);
                                                            podcast.setDate(fallbackDate.getTime());
                                                        }

                                                    } else {
                                                        podcast.setDate(new Date());
                                                    }
                                                }
                                            }
                                        }
                                    }
                                    realm.commitTransaction();
                                }
                                // Reports success in every outcome, as downloadPlaylistData does,
                                // including JSON and network errors.
                                completionHandler.onSuccess();
                            } catch (JSONException e) {
                                e.printStackTrace();
                                completionHandler.onSuccess();
                            }
                            realm.close();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                VolleyLog.e("Error: ", error.getMessage());
                completionHandler.onSuccess();
                System.out.println(error);
            }
        });

        VolleySingleton.getInstance(context).addToRequestQueue(jsObjRequest);
    }
}

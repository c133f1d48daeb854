/*
 * Plays a live HLS radio stream as a foreground service. play() reads the stream URL from the
 * local Realm store, adjusts it for car mode and ad-free users, builds a shared ExoPlayer and
 * shows a media notification; stop() and releasePlayer() undo this. ID3 metadata from the stream
 * flows through onMetadata into the static artist, track and companion-ad fields, and from there
 * into a UI broadcast, an album-art lookup and the media session. The album art comes back as a
 * broadcast that this service receives itself; it loads the image and redraws the notification.
 * Audio focus changes and headphone unplugging feed back into the same play and stop intents, and
 * the player and playing flags live in the application object, which is also checked for podcast
 * state.
 */
package com.quarotor.branded.service;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.media.MediaMetadataCompat;
import android.text.Html;
import android.view.View;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.PlaybackException;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.metadata.Metadata;
import com.google.android.exoplayer2.metadata.id3.PrivFrame;
import com.google.android.exoplayer2.metadata.id3.TextInformationFrame;
import com.google.android.exoplayer2.source.hls.HlsMediaSource;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.quarotor.branded.BrandedApplication;
import com.quarotor.branded.R;
import com.quarotor.branded.activity.MainActivity;
import com.quarotor.branded.helper.Analytics;
import com.quarotor.branded.helper.Utility;
import com.quarotor.branded.model.BrandedJsonObjectRequest;
import com.quarotor.branded.model.OnAir;
import com.quarotor.branded.model.Setting;
import com.quarotor.branded.model.StreamingPlayer;
import com.quarotor.branded.model.VolleySingleton;
import com.quarotor.branded.receiver.NotificationPlayerBroadcastReceiver;

import io.realm.Realm;
import io.realm.RealmResults;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Service built on the inherited Android Auto support, and also its own player-event and
 * audio-focus listener. The player it drives is stored in the application object, not in a field,
 * so every method reaches it through BrandedApplication.getContext().getmPlayer().
 */
public class StreamService extends AndroidAutoService implements Player.Listener, AudioManager.OnAudioFocusChangeListener {
    @SuppressWarnings("unused")
    private static String LOG_TAG = "StreamService";

    /**
     * Broadcast actions: META, ALBUM and STATE are sent from this service, while PLAY and STOP are
     * set on the notification button's intent to the notification receiver.
     */
    public static final String BROADCAST_PLAYER_PLAY = "com.quarotor.mycountry955.BROADCAST_PLAYER_PLAY";
    public static final String BROADCAST_PLAYER_STOP = "com.quarotor.mycountry955.BROADCAST_PLAYER_STOP";
    public static final String BROADCAST_PLAYER_ALBUM = "com.quarotor.mycountry955.BROADCAST_PLAYER_ALBUM";
    public static final String BROADCAST_PLAYER_META = "com.quarotor.mycountry955.BROADCAST_PLAYER_META";
    public static final String BROADCAST_PLAYER_PROGRESS = "com.quarotor.mycountry955.BROADCAST_PLAYER_PROGRESS";
    public static final String BROADCAST_PLAYER_STATE = "com.quarotor.mycountry955.BROADCAST_PLAYER_STATE";

    /**
     * Service intent actions handled by onStartCommand; the focus and noisy-audio handlers also
     * start or stop playback by sending these to the service rather than calling play or stop
     * directly.
     */
    public static final String ACTION_PLAYER_PLAY = "com.quarotor.mycountry955.ACTION_PLAYER_PLAY";
    public static final String ACTION_PLAYER_STOP = "com.quarotor.mycountry955.ACTION_PLAYER_STOP";

    /**
     * ID3 text frame ids: TIT2 is the title frame and TPE1 the lead artist frame, matched against
     * TextInformationFrame.id in onMetadata.
     */
    private static final String SONG_TITLE_META_KEY = "TIT2";
    private static final String ARTIST_META_KEY = "TPE1";
    /**
     * Labels that replace the track name while the stream reports an ad break; breakLabel chooses
     * which one.
     */
    public static final String adFreeBreakString = "Ad-free content";
    public static final String commercialBreakString = "Commercial Break";
    /**
     * Substrings swapped inside the stored stream URL by play(): the format segment becomes the
     * ad-free one when ads are hidden, and the source query gets a car suffix in car UI mode.
     */
    protected static final String streamFormat = "aac-hlsc3";
    protected static final String adFreeStreamFormat = "adfreeaac-hlsc3";
    protected static final String streamSource = "source=TS-brandedApp";
    protected static final String androidAutoStreamSource = "source=TS-brandedApp-AndroidAuto";
    public static final String xmasStreamURL = "https://live.stream.example/manifest/station-christmasaac-hlsc3.m3u8?source=TS-brandedApp";
    /**
     * Created anew by each createPlayer, acquired in play(), and released in stop() or when the
     * next player replaces it.
     */
    protected WifiManager.WifiLock wifiLock;
    /**
     * One fixed id, so each sendNotification replaces the previous notification and onTaskRemoved
     * can cancel it.
     */
    public static final int NOTIFICATION_ID = 999999;
    /**
     * onMetadata writes these, stop() clears them, and sendNotification and updateMediaMetaData
     * read them.
     */
    public static String artistName = "";
    public static String trackName = "";

    private BroadcastReceiver playerAlbumReceiver;
    private DisplayImageOptions options;
    /**
     * Set when focus is lost while the live stream plays; on a later focus gain it tells the
     * handler that playback was interrupted and may be restarted.
     */
    private boolean audioInterrupted = false;
    /**
     * URL the current player was built from; play() compares against it to avoid rebuilding a
     * player that is already on that stream.
     */
    protected String streamURL;
    /**
     * Artwork for the current track; cleared on each track change and set only by the album
     * receiver once the image has loaded.
     */
    private Bitmap albumBitmap = null;
    /**
     * Companion ad link from the latest break metadata, empty outside breaks; a change here on its
     * own also counts as a metadata change.
     */
    public static String companionAdURL = "";

    /**
     * Noisy-audio receiver and its filter, registered by play() when a stream starts and
     * unregistered by stop().
     */
    protected IntentFilter headphonesUnpluggedIntentFilter = new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY);
    protected NoisyAudioStreamReceiver noisyAudioStreamReceiver = new NoisyAudioStreamReceiver();


    @Override
    public void onCreate() {
        super.onCreate();

        options = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.loading)
                .showImageForEmptyUri(R.drawable.loading)
                .showImageOnFail(R.drawable.loading)
                .cacheInMemory(true)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .imageScaleType(ImageScaleType.EXACTLY)
                .cacheOnDisk(true)
                .build();

        // Listens for the album-art broadcast that downloadAlbumArtURL sends back; a successful
        // result triggers an image load and, once that finishes, a redrawn playing notification
        // showing the art.
        playerAlbumReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent queryIntent) {
                Bundle extras = queryIntent.getExtras();

                // Acts only on a success result: a "failed" extra, or a missing "artworkURL" (as
                // when the lookup returned an empty artwork string), leaves the current icon in
                // place.
                if(extras != null && !extras.containsKey("failed") && extras.containsKey("artworkURL")){
                    String artworkURL = extras.getString("artworkURL");

                    ImageLoader.getInstance().loadImage(artworkURL,
                            new SimpleImageLoadingListener() {
                                @Override
                                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                                    albumBitmap = loadedImage;
                                    sendNotification(true);
                                }
                            });
                }
            }
        };
        // Not exported, so only broadcasts from within this app reach it; it is unregistered in
        // onDestroy.
        ContextCompat.registerReceiver(this, playerAlbumReceiver, new IntentFilter(BROADCAST_PLAYER_ALBUM), ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Any other action matches neither branch and the method just returns.
        String command = intent.getAction();

        if(command.equals(ACTION_PLAYER_PLAY)){
            play();
        } else if(command.equals(ACTION_PLAYER_STOP)){
            stop();
        }

        //Don't wanna restart it.
        return START_NOT_STICKY;
    }

    /**
     * Swiping the app away stops the stream. The notification must then be cancelled by id,
     * because releasePlayer only calls stopForeground(false), which leaves it posted.
     */
    @Override
    public void onTaskRemoved(Intent rootIntent) {
        stop();

        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        manager.cancel(NOTIFICATION_ID);
    }

    /**
     * Drops any earlier player before building a new one on streamURL, so two players never play
     * at once.
     */
    protected void setupMediaPlayer() {
        releasePlayer();
        createPlayer();
    }

    protected synchronized void play() {
        // Marks the live stream as the app's current player first, even when the URL check below
        // ends up not rebuilding.
        BrandedApplication.getContext().setCurrentPlayer(BrandedApplication.PlayerType.LISTENLIVE);

        int startDelay = 0;

        // If a podcast is playing, its service is told to stop and the live stream waits 1000 ms,
        // giving that stop a second before this player is built; otherwise the task runs with no
        // delay.
        if(BrandedApplication.getContext().isPlaying() && BrandedApplication.getContext().isPodcastPlaying()) {
            Intent intent = new Intent(this, PodcastService.class);
            intent.setAction(ACTION_PLAYER_STOP);
            ContextCompat.startForegroundService(this, intent);
            startDelay = 1000;

            if(BrandedApplication.getContext().getSelectedPodcast() != null) {
                Analytics.getInstance(this).trackFirebasePodcastPlayerEvent(Analytics.PodcastPlayerEvent.AUDIO_PAUSE,
                        "listen live player", BrandedApplication.getContext().getSelectedPodcast(), this);
            }
        }

        // Podcast playback is flagged off and the external URL cleared right away, ahead of the
        // delayed task below.
        BrandedApplication.getContext().setPodcastPlaying(false);
        BrandedApplication.getContext().setExternalStreamURL(null);

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // The Realm instance is opened and closed inside the task because the URL is read
                // only here; only the first StreamingPlayer row is used.
                Realm mRealm = Realm.getDefaultInstance();
                RealmResults<StreamingPlayer> streamingPlayerResultRealmResults = mRealm.where(StreamingPlayer.class).findAll();

                String hlsLiveStream = "";
                if(streamingPlayerResultRealmResults != null && streamingPlayerResultRealmResults.size() > 0) {
                    StreamingPlayer streamingPlayer = streamingPlayerResultRealmResults.first();

                    if(streamingPlayer != null) {
                        hlsLiveStream = streamingPlayer.getHlsUrl();
                    }

                    // Example: a stored ".../station-aac-hlsc3.m3u8?source=TS-brandedApp" gets
                    // "?source=TS-brandedApp-AndroidAuto" in car mode and, with ads hidden,
                    // ".../station-adfreeaac-hlsc3.m3u8" as well. The edits start from the fresh
                    // Realm value each time, so suffixes never pile up.
                    if(Utility.isCarUiMode(StreamService.this)) {
                        hlsLiveStream = hlsLiveStream.replace(streamSource, androidAutoStreamSource);
                    }

                    if(BrandedApplication.getContext().isAdsHidden()) {
                        hlsLiveStream = hlsLiveStream.replace(streamFormat, adFreeStreamFormat);
                    }
                }
                mRealm.close();

                //If we have an external URL to play, use it instead of the main URL
                if(BrandedApplication.getContext().getExternalStreamURL() != null && !BrandedApplication.getContext().getExternalStreamURL().isEmpty()) {
                    hlsLiveStream = BrandedApplication.getContext().getExternalStreamURL();
                }

                // Rebuilds only when there is a URL and it either differs from the one playing or
                // nothing is playing. A repeated play on the same live URL skips straight to the
                // notification refresh at the end.
                if(hlsLiveStream != null && !hlsLiveStream.isEmpty() && (!hlsLiveStream.equals(streamURL) || !BrandedApplication.getContext().isPlaying())){
                    streamURL = hlsLiveStream;
                    System.out.println("STREAM SERVICE PLAYING: " + streamURL);
                    setupMediaPlayer();

                    // A fresh start is not a resumption, so any earlier focus interruption is
                    // forgotten.
                    audioInterrupted = false;

                    // setupMediaPlayer has just created this lock in createPlayer, so this
                    // acquires the new player's lock.
                    if (wifiLock != null) {
                        wifiLock.acquire();
                    }

                    // Refreshes the on-air show name that the notification title and metadata fall
                    // back on; the response redraws the notification.
                    downloadOnAirInfo();
                    toggleMediaPlaybackState(true);

                    // Handle the device being unplugged
                    if (noisyAudioStreamReceiver != null && headphonesUnpluggedIntentFilter != null) {
                        // Paired with the unregister in stop(), whose try/catch covers a stop that
                        // arrives without this having run.
                        registerReceiver(noisyAudioStreamReceiver, headphonesUnpluggedIntentFilter);
                    }
                }

                // Runs even when no player was rebuilt, so the notification and foreground state
                // show a playing stream.
                sendNotification(true);
            }
        }, startDelay);
    }

    /**
     * Only a playing stream has its player stopped, lock released, receiver removed and names
     * cleared; releasePlayer runs in every case and switches the notification to its paused form.
     */
    protected synchronized void stop() {
        if(BrandedApplication.getContext().isPlaying()){
            BrandedApplication.getContext().getmPlayer().stop();

            if (wifiLock != null && wifiLock.isHeld()) {
                wifiLock.release();
            }

            toggleMediaPlaybackState(false);

            if (noisyAudioStreamReceiver != null) {
                try {
                    // Unregistering a receiver that was never registered throws
                    // IllegalArgumentException; it is caught and printed so the release below
                    // still happens.
                    unregisterReceiver(noisyAudioStreamReceiver);
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                }
            }

            // Cleared so a later notification or metadata update falls back to the on-air name
            // rather than the last song.
            artistName = "";
            trackName = "";
        }

        releasePlayer();
    }

    /**
     * Requires streamURL to be set. Builds the shared player, an HLS source over a default HTTP
     * data source, a fresh wifi lock and an audio focus request, then prepares with playWhenReady
     * so sound starts once enough is buffered.
     */
    protected void createPlayer() {
        BrandedApplication.getContext().setmPlayer(new ExoPlayer.Builder(this).build());

        DefaultHttpDataSource.Factory dataSourceFactory = new DefaultHttpDataSource.Factory();
        HlsMediaSource mediaSource = new HlsMediaSource.Factory(dataSourceFactory).createMediaSource(MediaItem.fromUri(Uri.parse(streamURL)));

        // a new stream while one plays: the lock it holds goes with it
        if (wifiLock != null && wifiLock.isHeld()) {
            wifiLock.release();
        }
        // The lock is only created here, not acquired; play() acquires it afterwards.
        wifiLock = ((WifiManager) getApplicationContext()
                .getSystemService(Context.WIFI_SERVICE))
                .createWifiLock(WifiManager.WIFI_MODE_FULL, "mylock");

        AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        // Focus changes for this music-stream request arrive in onAudioFocusChange.
        am.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);

        // The service receives state, error and metadata events from the new player.
        BrandedApplication.getContext().getmPlayer().addListener(this);
        BrandedApplication.getContext().getmPlayer().setMediaSource(mediaSource);
        BrandedApplication.getContext().getmPlayer().prepare();
        BrandedApplication.getContext().getmPlayer().setPlayWhenReady(true);
    }

    /**
     * Releases and clears the shared player, if there is one, then shows the paused notification
     * and leaves the foreground while keeping that notification visible.
     */
    protected void releasePlayer() {
        if (BrandedApplication.getContext().getmPlayer() != null) {
            BrandedApplication.getContext().getmPlayer().release();
            BrandedApplication.getContext().setmPlayer(null);
        }

        sendNotification(false);
        stopForeground(false);
    }

    /**
     * Builds the media notification for the playing (true) or paused (false) state, puts the
     * service in the foreground with it, then pushes the same now-playing data to the media
     * session.
     */
    protected void sendNotification(boolean play) {
        Context context = getApplicationContext();

        Intent notificationIntent =
                new Intent(context, MainActivity.class);

        PendingIntent mainPendingIntent;

        // From M the content intent is made immutable; before that only FLAG_UPDATE_CURRENT is
        // used. Request code 0 with the same MainActivity intent reuses one PendingIntent.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            mainPendingIntent = PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        } else {
            mainPendingIntent = PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        }

        NotificationCompat.Builder builder;
        // Below Jelly Bean no notification or session metadata is produced at all.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            Bitmap largeImage = BitmapFactory.decodeResource(getResources(), R.drawable.notification_logo);

            String title = "On Air";
            Realm mRealm = Realm.getDefaultInstance();
            // The title becomes "On Air: <name>" from the first stored OnAir row, or stays "On
            // Air" when none is stored.
            RealmResults<OnAir> onAirResults = mRealm.where(OnAir.class).findAll();

            if (onAirResults != null && onAirResults.size() > 0) {
                title = "On Air: " + onAirResults.first().getName();
            }
            mRealm.close();
            String ticker = "";
            String text = "";
            PendingIntent playPausePendingIntent;


            Intent playerIntent = new Intent(StreamService.this, NotificationPlayerBroadcastReceiver.class);

            // Text while playing: artist "A" and track "B" give "A - B" as both ticker and text; a
            // track alone gives just the track; with no track the text is the on-air title and the
            // ticker stays empty. In the paused state both stay empty.
            if(play) {
                if(!artistName.isEmpty() && !trackName.isEmpty()) {
                    ticker = artistName + " - " + trackName;
                    text = artistName + " - " + trackName;
                } else if(!trackName.isEmpty()) {
                    ticker = trackName;
                    text = trackName;
                } else {
                    text = title;
                }

                // The button's action is the opposite of the state shown: a playing notification
                // carries a stop broadcast, a paused one a play broadcast.
                playerIntent.setAction(BROADCAST_PLAYER_STOP);
            }
            else{
                playerIntent.setAction(BROADCAST_PLAYER_PLAY);
            }

            // From S a PendingIntent must state its mutability, so the immutable flag is set
            // there; earlier versions pass no flags. Because the two actions differ, the play and
            // stop intents are distinct PendingIntents even though both use request code 0.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
            {
                playPausePendingIntent = PendingIntent.getBroadcast(StreamService.this, 0, playerIntent, PendingIntent.FLAG_IMMUTABLE);
            }
            else
            {
                playPausePendingIntent = PendingIntent.getBroadcast(StreamService.this, 0, playerIntent, 0);
            }

            String channelId = "branded_stream_notification_channel";

            builder = new NotificationCompat.Builder(this, channelId)
                    .setPriority(NotificationCompat.PRIORITY_HIGH)
                    .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                    .setContentTitle(getResources().getString(R.string.app_name))
                    .setTicker(ticker)
                    .setContentText(text)
                    .setSmallIcon(R.drawable.ic_notification)
                    .setContentIntent(mainPendingIntent)
                    .setStyle(new androidx.media.app.NotificationCompat.MediaStyle()
                            .setShowActionsInCompactView(0)
                            .setMediaSession(mSession.getSessionToken()))
                    .setShowWhen(false);

            if (play) {
                // While playing, loaded album art takes precedence over the bundled logo.
                if (albumBitmap != null) {
                    builder.setLargeIcon(albumBitmap);
                } else if (largeImage != null) {
                    builder.setLargeIcon(largeImage);
                }

                builder.addAction(R.drawable.notification_pause, "Pause", playPausePendingIntent);
                // Only the playing state is marked ongoing; the paused notification is not.
                builder.setOngoing(true);

                try {
                    // Errors from startForeground are caught and printed, so a refused foreground
                    // start does not crash the service.
                    startForeground(NOTIFICATION_ID, builder.build());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                //Do not show old album art when paused
                if (largeImage != null) {
                    builder.setLargeIcon(largeImage);
                }

                builder.addAction(R.drawable.notification_play, "Play", playPausePendingIntent);
                try {
                    // The paused notification also goes through startForeground; releasePlayer
                    // follows it with stopForeground(false), leaving the foreground while keeping
                    // the notification shown.
                    startForeground(NOTIFICATION_ID, builder.build());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // Runs for both states with the current static names and art; updateMediaMetaData
            // fills in any blanks.
            updateMediaMetaData(trackName, artistName, albumBitmap);
        }
    }

    /**
     * Fallbacks: an empty artist becomes the app name, an empty title becomes the stored on-air
     * name (or stays empty if none is stored), and missing art becomes the station image.
     */
    private void updateMediaMetaData(String songTitle, String artistTitle, Bitmap artwork) {
        if (artistTitle.isEmpty()) {
            artistTitle = getString(R.string.app_name);
        }

        if (songTitle.isEmpty()) {
            Realm mRealm = Realm.getDefaultInstance();
            RealmResults<OnAir> onAirResults = mRealm.where(OnAir.class).findAll();

            if (onAirResults != null && onAirResults.size() > 0) {
                songTitle = onAirResults.first().getName();
            }
            mRealm.close();
        }

        if (artwork == null) {
            artwork = BitmapFactory.decodeResource(StreamService.this.getResources(), R.drawable.station_image);
        }

        MediaMetadataCompat.Builder builder = new MediaMetadataCompat.Builder();
        builder.putText(MediaMetadataCompat.METADATA_KEY_TITLE, songTitle);
        builder.putText(MediaMetadataCompat.METADATA_KEY_ARTIST, artistTitle);
        builder.putBitmap(MediaMetadataCompat.METADATA_KEY_ALBUM_ART, artwork);

        MediaMetadataCompat mediaMetadataCompat = builder.build();
        // The inherited media session publishes the title, artist and art to the system media
        // controls.
        mSession.setMetadata(mediaMetadataCompat);
    }


    @Override
    public void onMetadata(Metadata metadata) {
        String newTrackName = "";
        String newArtistName = "";
        String newCompanionAdURL = "";

        for(int i = 0; i<metadata.length(); i++){
            Metadata.Entry entry = metadata.get(i);
            if(entry instanceof TextInformationFrame){
                TextInformationFrame textInformationFrame = (TextInformationFrame)entry;

                if(textInformationFrame.id.equals(ARTIST_META_KEY)) {
                    // Frame values pass through Html.fromHtml, so entities such as &amp; become
                    // plain characters.
                    newArtistName = Html.fromHtml(textInformationFrame.value).toString();
                } else if(textInformationFrame.id.equals(SONG_TITLE_META_KEY)) {
                    newTrackName = Html.fromHtml(textInformationFrame.value).toString();
                }
            } else if(entry instanceof PrivFrame){
                PrivFrame privateFrame = (PrivFrame)entry;

                try {
                    // The PRIV payload is read as UTF-8 JSON, for example
                    // {"in_break":true,"companion_url":"..."}; a payload that is not JSON throws
                    // JSONException, which is caught and skips only this frame.
                    String privDataString = new String(privateFrame.privateData, "UTF-8");

                    JSONObject json = new JSONObject(privDataString);
                    if (json.has("in_break")) {
                        // When in_break is false or absent, the track name from TIT2 stays and no
                        // companion URL is set.
                        if (json.getBoolean("in_break")) {

                            String track = breakLabel();
                            if (json.has("companion_url")) {
                                newCompanionAdURL = json.getString("companion_url");
                                System.out.println("COMPANION AD URL: " + newCompanionAdURL);
                            }


                            newTrackName = track;
                        }
                    }

                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                } catch (JSONException jsonE) {
                    jsonE.printStackTrace();
                }
            }
        }

        // A change is detected by track name or companion URL only; an artist change with the same
        // title is not picked up. On a change all three fields are replaced and the old art is
        // dropped.
        if(!newTrackName.equals(trackName) || !newCompanionAdURL.equals(companionAdURL)) {
            artistName = newArtistName;
            trackName = newTrackName;
            companionAdURL = newCompanionAdURL;
            albumBitmap = null;

            System.out.println("ARTIST: "+artistName);
            System.out.println("SONG: "+trackName);
            // UI listeners receive the new names through this broadcast.
            Intent intent = new Intent(BROADCAST_PLAYER_META);
            intent.putExtra("trackName", trackName);
            intent.putExtra("artistName", artistName);
            sendBroadcast(intent);

            //Don't send url request if there is no track
            if(!trackName.isEmpty() && !artistName.isEmpty()) {
                downloadAlbumArtURL(artistName, trackName, StreamService.this);
            }

            // Redrawn at once with the new text and no art; a later album broadcast redraws it
            // again with the image.
            sendNotification(true);

            // Counted as background listening only when the app reports being in the background.
            if(BrandedApplication.getContext().isInBackground()) {
                Analytics.getInstance(StreamService.this).trackFirebaseBackgroundEvent("radio", StreamService.this);
            }
        }
    }

    @Override
    public void onPlaybackStateChanged(int state) {
        // The raw Player state int is broadcast under "state" before logging, so listeners see
        // every transition.
        Intent intent = new Intent(BROADCAST_PLAYER_STATE);
        intent.putExtra("state", state);
        sendBroadcast(intent);

        switch (state){
            case Player.STATE_BUFFERING:
                System.out.println("PLAYER BUFFERING");
                break;
            case Player.STATE_READY:
                System.out.println("PLAYER READY");
                break;
            case Player.STATE_IDLE:
                System.out.println("PLAYER IDLE");
                break;
            case Player.STATE_ENDED:
                System.out.println("PLAYER ENDED");
                break;
        }
    }

    @Override
    public void onPlayerError(PlaybackException error) {
        System.out.println("PLAYER ERROR: "+error);
    }

    @Override
    public void onAudioFocusChange(int focusChange) {
        switch (focusChange) {
            case AudioManager.AUDIOFOCUS_GAIN:
                System.out.println("AUDIO FOCUS GAIN");
                // Outside car mode, a regain after an interruption restarts playback with a play
                // intent, but only if the shared player is gone, as it is after the stop intent
                // sent on loss. In car mode the flag stays set and only the volume is restored.
                if (audioInterrupted && !Utility.isCarUiMode(this)) {
                    audioInterrupted = false;

                    // If we were playing when we lost focus, we need to resume playing.
                    if (BrandedApplication.getContext().getmPlayer() == null) {
                        try {
                            Intent intent = new Intent(this, StreamService.class);
                            intent.setAction(ACTION_PLAYER_PLAY);
                            ContextCompat.startForegroundService(this, intent);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }

                if(BrandedApplication.getContext().getmPlayer() != null) {
                    System.out.println("ANDROID AUTO SHOULD RAISE VOLUME");

                    // 1.0 is full player volume, undoing the 0.05 set on loss or duck.
                    BrandedApplication.getContext().getmPlayer().setVolume(1.0f);
                }

                break;

            // Transient and permanent loss are handled alike, and only while the live stream, not
            // a podcast, is playing.
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
            case AudioManager.AUDIOFOCUS_LOSS:
                System.out.println("AUDIO FOCUS LOSS");
                if(BrandedApplication.getContext().isPlaying() && !BrandedApplication.getContext().isPodcastPlaying()) {
                    // Lost focus: stop playback, or lower the volume on android auto
                    audioInterrupted = true;

                    // Outside car mode the stream is stopped by a stop intent to the service; in
                    // car mode it keeps playing at 0.05, that is 5% of full volume.
                    if (!Utility.isCarUiMode(this)) {
                        try {
                            Intent intent = new Intent(this, StreamService.class);
                            intent.setAction(ACTION_PLAYER_STOP);
                            ContextCompat.startForegroundService(this, intent);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else {
                        System.out.println("ANDROID AUTO SHOULD LOWER VOLUME");

                        BrandedApplication.getContext().getmPlayer().setVolume(0.05f);
                    }
                }

                break;

            // A duckable loss lowers the volume to 5% in every mode and marks the interruption, so
            // a later gain raises it back.
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                if(BrandedApplication.getContext().isPlaying() && !BrandedApplication.getContext().isPodcastPlaying()) {
                    System.out.println("AUDIO FOCUS LOSS DUCK");
                    System.out.println("ANDROID AUTO SHOULD LOWER VOLUME");

                    //Lower volume and don't pause
                    audioInterrupted = true;
                    BrandedApplication.getContext().getmPlayer().setVolume(0.05f);
                }
                break;
        }
    }

    /**
     * An inner class, so it can reach StreamService.this; registered only while the stream plays.
     */
    private class NoisyAudioStreamReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (AudioManager.ACTION_AUDIO_BECOMING_NOISY.equals(intent.getAction())) {
                if (BrandedApplication.getContext().isPlaying()) {
                    //Stops the player (of this service or of PodcastService, which registers it too)
                    Intent streamingIntent = new Intent(context, StreamService.this.getClass());
                    streamingIntent.setAction(ACTION_PLAYER_STOP);
                    ContextCompat.startForegroundService(context, streamingIntent);
                }
            }
        }
    }



    /**
     * Static so it can be called with any Context. The result is not returned but broadcast as
     * BROADCAST_PLAYER_ALBUM, with "artworkURL" on success or "failed" when the response has no
     * usable first result.
     */
    public static void downloadAlbumArtURL(String artist, String track, Context c) {
        String url = null;
        try {
            // Artist and track are each URL-encoded and joined with "+" into one search term,
            // asking the public search service for a single song.
            url = "http://ax.itunes.apple.com/WebObjects/MZStoreServices.woa/wa/wsSearch?term="
                    + URLEncoder.encode(artist, "utf-8") + "+" + URLEncoder.encode(track, "utf-8") + "&limit=1&entity=song";
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        // Request a JSON response from the provided URL.
        BrandedJsonObjectRequest jsObjRequest = new BrandedJsonObjectRequest
                (c, Request.Method.GET, url, null,
                        new Response.Listener<JSONObject>() {

                            @Override
                            public void onResponse(JSONObject response) {
                                try {
                                    Intent intent = new Intent(BROADCAST_PLAYER_ALBUM);

                                    // Each missing level (no results, an empty array, a first
                                    // result without both names, no artworkUrl100) marks the
                                    // intent failed; an empty artworkUrl100 adds neither extra,
                                    // and the receiver ignores such an intent.
                                    if(response.has("results")) {
                                        JSONArray jsonArray = response.getJSONArray("results");

                                        if(jsonArray.length() > 0) {
                                            JSONObject jsonTrack = jsonArray.getJSONObject(0);

                                            if(jsonTrack.has("artistName") && jsonTrack.has("trackName")) {

                                                jsonTrack.getString("artistName");

                                                if (jsonTrack.has("artworkUrl100")) {
                                                    String artworkURL = jsonTrack.getString("artworkUrl100");
                                                    System.out.println(artworkURL);

                                                    if (!artworkURL.isEmpty()) {
                                                        // Asks for a larger image by its size token:
                                                        // ".../100x100bb.jpg" becomes ".../360x360bb.jpg".
                                                        artworkURL = artworkURL.replace("100x100", "360x360");
                                                        intent.putExtra("artworkURL", artworkURL);
                                                    }
                                                }
                                                else {
                                                    albumArtFailed(intent);
                                                }
                                            }
                                            else {
                                                albumArtFailed(intent);
                                            }
                                        }
                                        else {
                                            albumArtFailed(intent);
                                        }
                                    }
                                    else {
                                        albumArtFailed(intent);
                                    }

                                    // The broadcast goes out for success and failure alike; a JSON
                                    // error skips it.
                                    if(c != null) {
                                        c.sendBroadcast(intent);
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        }, new Response.ErrorListener() {

                    // Network errors are ignored, so no album broadcast is sent and the logo
                    // remains.
                    @Override
                    public void onErrorResponse(VolleyError error) {

                    }
                });

        // Access the RequestQueue through your singleton class.
        if(c != null) {
            VolleySingleton.getInstance(c).addToRequestQueue(jsObjRequest);
        }
    }

    /**
     * Marks the album intent as a failed lookup; the receiver checks for this key.
     */
    private static void albumArtFailed(Intent intent) {
        intent.putExtra("failed", true);
    }

    /**
     * Fetches the homepage JSON, stores the first on-air article as the only OnAir row, then
     * redraws the playing notification so its title shows the show name.
     */
    protected void downloadOnAirInfo() {
        BrandedJsonObjectRequest jsObjRequest = new BrandedJsonObjectRequest
                (getApplicationContext(), Request.Method.GET, Utility.buildBaseUrl(this) + "/app-homepage/", null,
                        new Response.Listener<JSONObject>() {

                            @Override
                            public void onResponse(JSONObject response) {
                                Realm mRealm = Realm.getDefaultInstance();
                                if (mRealm == null) {
                                    return;
                                }

                                try {
                                    // Path read: requiredSections.widget_onair.articles[0], with
                                    // "title" and an optional on_air.phone; if any level up to
                                    // "articles" is missing, nothing is changed.
                                    if (response.has("requiredSections")) {
                                        JSONObject jsonRequiredSections = response.getJSONObject("requiredSections");

                                        if (jsonRequiredSections.has("widget_onair")) {
                                            JSONObject jsonOnAir = jsonRequiredSections.getJSONObject("widget_onair");

                                            if (jsonOnAir.has("articles")) {
                                                JSONArray jsonArticles = jsonOnAir.getJSONArray("articles");

                                                //Save OnAir data
                                                mRealm.beginTransaction();
                                                // The old rows are deleted and committed in a
                                                // transaction of their own first, so if the create
                                                // step below fails the table stays empty and titles
                                                // fall back to "On Air".
                                                mRealm.where(OnAir.class).findAll().deleteAllFromRealm();
                                                mRealm.commitTransaction();

                                                mRealm.beginTransaction();

                                                JSONObject jsonArticle = jsonArticles.getJSONObject(0);

                                                OnAir onAir = mRealm.createObject(OnAir.class);

                                                if (jsonArticle.has("title")) {
                                                    // The title's HTML is decoded to plain text before
                                                    // it is stored.
                                                    onAir.setName(Html.fromHtml(jsonArticle.getString("title")).toString());
                                                }

                                                if (jsonArticle.has("on_air")) {
                                                    JSONObject jsonOnAirObject = jsonArticle.getJSONObject("on_air");

                                                    if (jsonOnAirObject.has("phone")) {
                                                        onAir.setPhone(jsonOnAirObject.getString("phone"));
                                                    }
                                                }

                                                mRealm.commitTransaction();

                                                System.out.println(mRealm.where(OnAir.class).findAll());

                                                sendNotification(true);
                                            }
                                        }
                                    }
                                }
                                catch (JSONException e) {
                                    // e.g. no article on air: what the write began is cancelled
                                    if (mRealm.isInTransaction()) {
                                        mRealm.cancelTransaction();
                                    }
                                    e.printStackTrace();
                                }

                                // Closed on every path after the try block, including after a JSON
                                // error.
                                mRealm.close();
                            }
                        }, new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Request failures are only logged; the stored OnAir data stays as it was.
                        VolleyLog.e("Error: ", error.getMessage());
                        System.out.println(error);
                    }
                });

        // Access the RequestQueue through your singleton class.
        VolleySingleton.getInstance(this).addToRequestQueue(jsObjRequest);
    }

    /**
     * When the api-key string resource is non-empty and ads are hidden, returns the
     * "adFreeFillLabel" setting if exactly one such row exists, otherwise "Ad-free content"; every
     * other case gets "Commercial Break". The finally block closes Realm on both early returns.
     */
    private String breakLabel() {
        if (!getString(R.string.revenuecat_api_key).isEmpty() && BrandedApplication.getContext().isAdsHidden()) {
            Realm mRealm = Realm.getDefaultInstance();
            try {
                RealmResults<Setting> settingResults = mRealm.where(Setting.class).equalTo("settingName", "adFreeFillLabel").findAll();
                if (settingResults.size() == 1) {
                    return settingResults.first().getSettingValue();
                }
                return adFreeBreakString;
            } finally {
                mRealm.close();
            }
        }
        return commercialBreakString;
    }

    @Override
    public void onDestroy() {
        System.out.println("SERVICE STOPPED");
        if (BrandedApplication.getContext().getmPlayer() != null) {
            BrandedApplication.getContext().getmPlayer().release();
            BrandedApplication.getContext().setmPlayer(null);
        }
        stopForeground(true);
        if (mSession != null) {
            mSession.release();
        }
        if (playerAlbumReceiver != null) {
            unregisterReceiver(playerAlbumReceiver);
        }
    }
}

/*
 * Runs the live-stream player screen: it wires the station artwork, share, call, chat,
 * recently-played, report, play/pause and volume controls, reads on-air, pre-roll and stream rows
 * from Realm, and drives StreamService through play and stop intents. On view creation it covers
 * the screen with an overlay and then shows a pre-roll video, launches an interstitial activity,
 * or starts the stream directly. Each onResume registers three broadcast receivers, a banner-ad
 * refresh timer and the Cast listeners, and onPause removes them again, so the two callbacks must
 * stay paired. When a Cast session starts, local playback stops, a playlist is fetched with Volley
 * and its first stream address is loaded on the receiver, and updateChromecastUI switches labels
 * and volume bars between local and cast modes.
 */
package com.quarotor.branded;

import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.ContentObserver;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.provider.Settings;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.core.view.GravityCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.mediarouter.app.MediaRouteButton;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.google.android.exoplayer2.Player;
import com.google.android.gms.ads.admanager.AdManagerAdView;
import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaLoadOptions;
import com.google.android.gms.cast.MediaMetadata;
import com.google.android.gms.cast.MediaStatus;
import com.google.android.gms.cast.framework.CastButtonFactory;
import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.CastSession;
import com.google.android.gms.cast.framework.CastState;
import com.google.android.gms.cast.framework.CastStateListener;
import com.google.android.gms.cast.framework.Session;
import com.google.android.gms.cast.framework.SessionManager;
import com.google.android.gms.cast.framework.SessionManagerListener;
import com.google.android.gms.cast.framework.media.RemoteMediaClient;
import com.google.android.gms.common.images.WebImage;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.quarotor.branded.activity.AdFreeActivity;
import com.quarotor.branded.activity.MainActivity;
import com.quarotor.branded.activity.PreRollIMAActivity;
import com.quarotor.branded.activity.PreRollVideoActivity;
import com.quarotor.branded.helper.Analytics;
import com.quarotor.branded.helper.Utility;
import com.quarotor.branded.model.OnAir;
import com.quarotor.branded.model.PreRoll;
import com.quarotor.branded.model.SiteInfo;
import com.quarotor.branded.model.StreamingPlayer;
import com.quarotor.branded.model.VolleySingleton;
import com.quarotor.branded.service.StreamService;

import io.realm.Realm;
import io.realm.RealmResults;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.lang.reflect.InvocationTargetException;
import java.util.LinkedList;
import java.util.Timer;
import java.util.TimerTask;

public class ListenLiveFragment extends Fragment {
    private static String LOG_TAG = "ListenLiveFragment";

    /**
     * Opened in onAttach and closed in onDestroy; every OnAir, PreRoll and StreamingPlayer query
     * in this fragment runs on it, so it must stay open between those two callbacks.
     */
    private Realm realm;
    /**
     * Replaced by loadData on each call; setOnAirInfo and share only ever read its first element.
     */
    private RealmResults<OnAir> onAirInfo;

    private ImageView stationImageView;
    private ImageButton shareButton, callButton, chatButton, recentlyPlayedButton, playPauseButton;
    private TextView artistTextView, trackTextView;
    private Button reportIssueButton;

    private TextView spacerTextView;
    private Button adFreeButton;

    /**
     * Read from a string resource in onCreateView; the value "Talk" shows the on-air show name
     * instead of track and artist, skips the metadata history, keeps the current artwork when an
     * artwork lookup fails, and changes the share text.
     */
    private String stationType = "";

    private DisplayImageOptions options;

    /**
     * New instances are created and registered in every onResume and unregistered in onPause, so
     * none of them receive broadcasts while the screen is paused.
     */
    private BroadcastReceiver playerStateReceiver, playerMetaReceiver, playerAlbumReceiver;

    private View parentView;
    private SettingsContentObserver mContentObserver;
    private SeekBar volumeSeekbar;
    private AudioManager audioManager = null;
    private ProgressDialog progress;
    private WebView companionAdWebView;
    /**
     * Last track and artist shown; written by the metadata receiver, getMetaDataHistory,
     * stopStreamService and updateChromecastUI, and read by share. artistName starts as null,
     * which is why share checks both for null before checking for empty.
     */
    private String trackName = "", artistName;
    /**
     * Child fragment that setupAdView places into the adView container; refreshAdView forwards the
     * timer ticks to it.
     */
    private ListenLiveAdViewFragment listenLiveAdViewFragment;
    /**
     * overlayView covers the player while a pre-roll or interstitial starts; adView hosts the
     * banner child fragment.
     */
    private FrameLayout adView, overlayView;
    public static AdManagerAdView interstitialAdView;
    private ImageView menuBackgroundImageView;
    private ImageButton menuButton;

    // Chromecast
    private MediaRouteButton mMediaRouteButton;
    /**
     * Shown instead of the device volume bar while casting; its range 0 to 100 maps to the cast
     * volume 0.0 to 1.0.
     */
    private SeekBar chromecastSeekBar;
    private CastSession mCastSession;
    private SessionManager mSessionManager;
    /**
     * Created once per fragment instance, so the same object added in setupChromecastSession can
     * be removed by identity in breakdownChromecast.
     */
    private final SessionManagerListener mSessionManagerListener =
            new SessionManagerListenerImpl();
    private CastContext mCastContext;
    private final CastStateListener mCastStateListener = new CastStateListenerImpl();
    private final RemoteMediaClient.Listener mRemoteMediaClientListener =
            new RemoteMediaClientListenerImpl();

    /**
     * Replaced with a fresh list on each playlist response in startCasting. Nothing in this class
     * changes currentStreamUrlIndex, so it stays 0 and the first parsed address is the one loaded.
     */
    private LinkedList<String> streamUrls = new LinkedList<>();
    private int currentStreamUrlIndex = 0;

    private static final String analyticsScreenClass = "Listen Live Screen";
    /**
     * Only the presence of this preference key is checked, not its value, to decide whether the
     * battery saver alert has already been shown.
     */
    private static final String batterySaverMessageShownKey = "batterySaverMessageShown";

    /**
     * Created in onResume only while null, then cancelled and set back to null in onPause, so at
     * most one refresh timer runs per visible period.
     */
    private Timer bannerAdRefreshTimer;
    private TimerTask bannerAdRefreshTimerTask;

    /**
     * Set by loadInterstitial; as an instance field it only skips another pre-roll or interstitial
     * when this same fragment instance builds its view again.
     */
    private boolean interstitialShown = false;
    /**
     * Reset to 0 on each onResume and passed to refreshAd; this class never increments it, so
     * every refresh passes 0.
     */
    private int adRefreshCount = 0;

    /**
     * Turned on in onCreateView when the subscription API key string resource is non-empty;
     * decides whether the ad-free button is shown.
     */
    private boolean adFreeEnabled = false;

    /**
     * Every link tapped inside the companion ad is handed to another app, and returning true keeps
     * the WebView itself from navigating away from the ad.
     */
    private WebViewClient webClient = new WebViewClient() {
        public void onLoadResource(WebView view, String url) {

        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            System.out.println(url);
            try {
                // A "tel:" anywhere in the address opens the dialer, "mailto:" only as a prefix
                // opens the mail composer, and anything else goes to an ACTION_VIEW handler. When
                // no app can take the intent, the exception is printed and the tap is dropped.
                if(url.indexOf("tel:") > -1){
                    startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse(url)));
                }else if(url.startsWith("mailto:")){
                    Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse(url));
                    startActivity(intent);
                }else {
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    startActivity(browserIntent);
                }
            } catch (ActivityNotFoundException e) {
                e.printStackTrace();
            }
            return true;
        }
    };

    @Override
    public void onAttach(Context activity) {
        super.onAttach(activity);
        // Realm is opened here rather than in onCreateView so that it already exists when the view
        // setup queries PreRoll and OnAir rows.
        realm = Realm.getDefaultInstance();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        parentView = inflater.inflate(R.layout.fragment_listen_live, container, false);

        stationType = getResources().getString(R.string.station_type);

        stationImageView = (ImageView) parentView.findViewById(R.id.stationImageView);

        // The menu button visibility is decided from the action bar state before the toggle: when
        // the bar is showing and about to be hidden for full screen, the floating menu button and
        // its background appear so the drawer stays reachable.
        stationImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(((MainActivity)getActivity()).getSupportActionBar().isShowing()) {
                    menuButton.setVisibility(View.VISIBLE);
                    menuBackgroundImageView.setVisibility(View.VISIBLE);
                }
                else {
                    menuButton.setVisibility(View.GONE);
                    menuBackgroundImageView.setVisibility(View.GONE);
                }
                ((MainActivity)getActivity()).toggleFullScreen();
            }
        });

        menuButton = (ImageButton) parentView.findViewById(R.id.menuButton);
        // Tints the menu icon with the navigation bar color; SRC_ATOP keeps the icon's own
        // transparency.
        menuButton.setColorFilter(getResources().getColor(R.color.navbar_color), PorterDuff.Mode.SRC_ATOP);
        menuButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((MainActivity)getActivity()).mNavigationDrawerFragment.mDrawerLayout.openDrawer(GravityCompat.START);
            }
        });

        menuBackgroundImageView = (ImageView) parentView.findViewById(R.id.menuBackground);

        shareButton = (ImageButton) parentView.findViewById(R.id.shareButton);
        shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                share();
            }
        });

        callButton = (ImageButton) parentView.findViewById(R.id.callButton);
        callButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                call();
            }
        });

        chatButton = (ImageButton) parentView.findViewById(R.id.chatButton);
        chatButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                chat();
            }
        });

        recentlyPlayedButton = (ImageButton) parentView.findViewById(R.id.recentlyPlayedButton);
        recentlyPlayedButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                recentlyPlayed();
            }
        });

        reportIssueButton = (Button) parentView.findViewById(R.id.reportIssueButton);
        reportIssueButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                reportAnIssue();
            }
        });

        artistTextView = (TextView) parentView.findViewById(R.id.artistTextView);
        trackTextView = (TextView) parentView.findViewById(R.id.trackTextView);
        // loadData must run before setOnAirInfo because setOnAirInfo reads onAirInfo, which is
        // still null on the first view creation.
        loadData();
        setOnAirInfo();

        playPauseButton = (ImageButton) parentView.findViewById(R.id.playPauseButton);
        playPauseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                playPause();
            }
        });

        volumeSeekbar = (SeekBar) parentView.findViewById(R.id.seekBar);
        audioManager = (AudioManager) getActivity().getSystemService(Context.AUDIO_SERVICE);
        // The bar range equals the music stream's volume steps, so progress is the volume index
        // itself; with a maximum of 15, progress runs from 0 to 15.
        volumeSeekbar.setMax(audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
        volumeSeekbar.setProgress(audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));

        volumeSeekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Flags of 0 change the volume without showing the system volume panel.
                audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, progress, 0);
            }

            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        // Registered on all system settings including descendants, so any settings change, volume
        // included, makes the observer resync the volume bar. onDestroyView unregisters it,
        // because a new one is created for each view.
        mContentObserver = new SettingsContentObserver(getActivity(),new Handler());
        getActivity().getApplicationContext().getContentResolver().registerContentObserver(
                Settings.System.CONTENT_URI, true, mContentObserver );

        // Shown by onStateChanged while the player reports buffering and dismissed on the ready,
        // ended and idle states.
        progress = new ProgressDialog(getActivity());
        progress.setMessage("Buffering...");
        progress.setCancelable(true);

        // Options for the artwork loader: the loading image stands in while loading, for empty
        // addresses and on failure, images are cached in memory and on disk, and RGB_565 uses two
        // bytes per pixel instead of four.
        options = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.loading)
                .showImageForEmptyUri(R.drawable.loading)
                .showImageOnFail(R.drawable.loading)
                .cacheInMemory(true)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .imageScaleType(ImageScaleType.EXACTLY)
                .cacheOnDisk(true).build();

        // Looks up the Cast button and context; setupChromecastSession in onResume depends on the
        // fields set here, and a failure here is printed and leaves them null.
        setupChromecast();

        // The fragment can be recreated while the service is already playing, so the initial icon
        // follows the service state rather than assuming stopped.
        if(BrandedApplication.getContext().isPlaying()) {
            playPauseButton.setImageResource(R.drawable.listen_live_player_pause);
        }
        else {
            playPauseButton.setImageResource(R.drawable.listen_live_player_play);
        }

        // An empty key string leaves adFreeEnabled false, and setupAdFreeButton then hides the
        // ad-free button.
        if(!getString(R.string.revenuecat_api_key).isEmpty()) {
            adFreeEnabled = true;
        }

        // Pre-roll
        overlayView = (FrameLayout) parentView.findViewById(R.id.overlayView);
        // we only want to run a pre-roll if one hasn't been shown in this session (BrandedApplication variable), if user isn't being shown ads, and if the app isn't already playing
        showOverlay(); // always show overlay on creation to start
        if(BrandedApplication.getContext().isPreRollVideoShown() || interstitialShown || BrandedApplication.getContext().isAdsHidden()) { // either a pre-roll video has already shown, an interstitial ad has already shown or ads are hidden
            hideOverlay();
            Utility.displayAdFreePromo(requireActivity(), "listenlive");
            if(!Utility.isCarUiMode(getActivity())) { // don't start the stream while in car mode
                startStreamService();
            }
        }
        else { // if there is a pre-roll video, show it, otherwise load an interstitial
            // Only the first PreRoll row is used. A pre-roll video is shown only when the player
            // is not already playing; if it is playing, or the row's video string is empty, the
            // interstitial path is taken instead.
            RealmResults<PreRoll> preRoll = realm.where(PreRoll.class).findAll();
            if(preRoll.size() > 0 && !BrandedApplication.getContext().isPlaying()) { // we have a pre-roll, fire it up
                final PreRoll pr = preRoll.first(); // retrieve pre-roll from realm
                if(!pr.getVideo().isEmpty()) { // if we have a pre-roll video, show it
                    Intent i = new Intent(getActivity(), PreRollVideoActivity.class);
                    Bundle extras = new Bundle();
                    extras.putString("url", pr.getVideo());
                    extras.putString("confirmationURL", pr.getConfirmationURL());
                    extras.putString("impression", pr.getImpression());
                    i.putExtras(extras);
                    startActivity(i);

                    // after 1 second, hide the overlay (still shows the background)
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            hideOverlay();
                        }
                    }, 1000);
                }
                else { // otherwise load an interstitial
                    loadInterstitial();
                }
            }
            else { // otherwise load an interstitial
                loadInterstitial();
            }
        }

        // Looked up after the pre-roll decision; setupAdView returns early while this is still
        // null.
        adView = (FrameLayout) parentView.findViewById(R.id.adView);

        // Set up the companion ad web view
        if(companionAdWebView != null) {
            companionAdWebView.destroy();
        }
        companionAdWebView = (WebView) parentView.findViewById(R.id.companionAdWebView);
        companionAdWebView.setWebViewClient(webClient);
        // JavaScript is needed for the viewport script that showCompanionAd injects; the form
        // data, history and cache are cleared on each view creation.
        companionAdWebView.getSettings().setJavaScriptEnabled(true);
        companionAdWebView.getSettings().setSaveFormData(true);
        companionAdWebView.clearFormData();
        companionAdWebView.clearHistory();
        companionAdWebView.clearCache(true);
        companionAdWebView.getSettings().setDatabaseEnabled(true);
        companionAdWebView.getSettings().setDomStorageEnabled(true);

        return parentView;
    }

    /**
     * The overlay covers the player until the pre-roll or interstitial decision has been handled.
     */
    private void showOverlay() {
        overlayView.setVisibility(View.VISIBLE);
    }

    private void hideOverlay() {
        overlayView.setVisibility(View.GONE);
    }

    @Override
    public void onResume() {
        super.onResume();

        ((MainActivity) getActivity()).getSupportActionBar().hide();
        // Change title in toolbar
        ((MainActivity) getActivity()).changeTitle("Listen Live");

        // Register for player events
        playerStateReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if(intent.hasExtra("state")) {
                    int state = intent.getIntExtra("state", -1);
                    onStateChanged(state);
                }
            }
        };
        // Receivers are registered on the activity against fixed action strings; a broadcast is
        // only delivered here when its action matches one of them exactly.
        getActivity().registerReceiver(playerStateReceiver, new IntentFilter("com.quarotor.mycountry955.BROADCAST_PLAYER_STATE"));

        playerMetaReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Both fields are cleared before the extras are read, so a broadcast missing one
                // extra blanks that label instead of keeping the previous song's value.
                trackName = "";
                artistName = "";
                if(intent.hasExtra("trackName")) {
                    trackName = intent.getStringExtra("trackName");
                }
                if(intent.hasExtra("artistName")) {
                    artistName = intent.getStringExtra("artistName");
                }
                onMetaDataReceived(trackName, artistName);
            }
        };
        getActivity().registerReceiver(playerMetaReceiver, new IntentFilter("com.quarotor.mycountry955.BROADCAST_PLAYER_META"));

        playerAlbumReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // A "failed" extra takes precedence over an artwork address; on failure the
                // default station image is restored, except on Talk stations, which keep whatever
                // image is shown.
                if(intent.hasExtra("failed")) {
                    if(!stationType.equals("Talk")) {
                        stationImageView.setImageResource(R.drawable.station_image);
                    }
                }
                else if(intent.hasExtra("artworkURL")) {
                    String artworkURL = intent.getStringExtra("artworkURL");
                    ImageLoader.getInstance().displayImage(artworkURL, stationImageView, options);
                }
            }
        };
        getActivity().registerReceiver(playerAlbumReceiver, new IntentFilter("com.quarotor.mycountry955.BROADCAST_PLAYER_ALBUM"));

        // Refreshes the OnAir results so setOnAirInfo and share see rows written while the screen
        // was away.
        loadData();

        // Analytics
        Analytics.getInstance(getActivity()).trackFirebaseScreenViewEvent(Analytics.ScreenType.LISTEN, analyticsScreenClass, null, null, null, getActivity());

        // State broadcasts are missed while paused because the receivers are unregistered, so a
        // buffering dialog left open is dismissed here when the player exists and is no longer
        // buffering.
        if (BrandedApplication.getContext().getmPlayer() != null && BrandedApplication.getContext().getmPlayer().getPlaybackState() != Player.STATE_BUFFERING) {
            if (progress != null && progress.isShowing()) {
                progress.dismiss();
            }
        }

        if(BrandedApplication.getContext().isPlaying()) {
            playPauseButton.setImageResource(R.drawable.listen_live_player_pause);
        }
        else {
            playPauseButton.setImageResource(R.drawable.listen_live_player_play);
        }

        ((MainActivity)getActivity()).imageButton.setVisibility(View.GONE);

        // Restores the labels from the service's stored metadata, since metadata broadcasts sent
        // while paused were missed.
        getMetaDataHistory();

        // setup banner ad (if necessary)
        if(!BrandedApplication.getContext().isAdsHidden()) {
            // Replaces the banner child fragment on every resume, so each visible period starts
            // with a new ad view.
            setupAdView();
            adRefreshCount = 0;
            if (bannerAdRefreshTimer == null) {
                bannerAdRefreshTimer = new Timer();
                // The timer runs its task on a background thread, so the refresh is posted to the
                // UI thread. The delay and the period are both the same frequency in milliseconds:
                // with 30000, the first refresh comes 30 s after resume and then every 30 s until
                // onPause cancels the timer.
                bannerAdRefreshTimerTask = new TimerTask() {
                    public void run() {
                        getActivity().runOnUiThread(new Runnable() {
                            public void run() {
                                refreshAdView();
                            }
                        });
                    }
                };
                bannerAdRefreshTimer.schedule(bannerAdRefreshTimerTask, BrandedApplication.getContext().getAdRefreshFrequencyListenLive(), BrandedApplication.getContext().getAdRefreshFrequencyListenLive());
            }
        }
        else { // ads hidden, make sure ad isn't showing
            if(adView != null) {
                adView.setVisibility(View.GONE);
            }
        }

        // Paired with the WebView pause in onPause.
        companionAdWebView.onResume();

        // Re-adds the Cast listeners that breakdownChromecast removed in onPause and resyncs the
        // cast volume and labels.
        setupChromecastSession();

        adFreeButton = (Button) parentView.findViewById(R.id.adFreeButton);
        spacerTextView = (TextView) parentView.findViewById(R.id.spacerTextView);
        // Rebuilt on every resume so the button text follows the current ads-hidden state, which
        // can change after the subscription screen returns.
        setupAdFreeButton();

        // The battery saver check and the ad-free promo run only when the overlay is already gone,
        // meaning no pre-roll or interstitial is starting; otherwise they are skipped on this
        // resume.
        if(overlayView.getVisibility() == View.GONE) {
            checkPowerSaveMode();
            Utility.displayAdFreePromo(requireActivity(), "listenlive");
        }
    }

    /**
     * Shows the battery saver alert at most once per install: the key is saved before the dialog
     * appears, so cancelling it still suppresses it later. Nothing happens below Lollipop, where
     * isPowerSaveMode does not exist, or when power saving is off.
     */
    private void checkPowerSaveMode() {
        if(getActivity() == null) {
            return;
        }
        SharedPreferences prefs = getActivity().getSharedPreferences("com.quarotor.branded", Context.MODE_PRIVATE);
        if(prefs.contains(batterySaverMessageShownKey)) {
            return; // message has already been shown, don't show it again
        }
        PowerManager powerManager = (PowerManager) getActivity().getSystemService(Context.POWER_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (powerManager.isPowerSaveMode()) { // set save variable to true (so we don't show this alert again)
                SharedPreferences.Editor editor = prefs.edit();
                editor.putBoolean(batterySaverMessageShownKey, true);
                editor.apply();

                // present alert to ask user to open the battery saver settings
                AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());
                alertDialog.setTitle(getString(R.string.battery_saver_detected));
                alertDialog.setMessage(getString(R.string.listen_live_battery_saver))
                        .setPositiveButton(getString(R.string.open_battery_saver), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                try {
                                    // start the relevant action depending on the device manufacturer
                                    if (android.os.Build.MANUFACTURER.equals("samsung")) {
                                        // Above N one battery activity component is used and above
                                        // Lollipop up to N another; on other versions the intent
                                        // has no component, and any failure to start it falls back
                                        // to the general settings screen.
                                        Intent intent = new Intent();
                                        if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.N) {
                                            intent.setComponent(new ComponentName("com.samsung.android.lool", "com.samsung.android.sm.ui.battery.BatteryActivity"));
                                        } else if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.LOLLIPOP) {
                                            intent.setComponent(new ComponentName("com.samsung.android.sm", "com.samsung.android.sm.ui.battery.BatteryActivity"));
                                        }
                                        try {
                                            getActivity().startActivity(intent);
                                        } catch (Exception e) {
                                            startActivity(new Intent(Settings.ACTION_SETTINGS));
                                        }
                                    } else {
                                        // The battery saver settings action exists from
                                        // LOLLIPOP_MR1, so on plain Lollipop the positive button
                                        // only closes the dialog.
                                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
                                            startActivity(new Intent(Settings.ACTION_BATTERY_SAVER_SETTINGS));
                                        }
                                    }
                                }
                                catch (Exception e) {
                                    dialog.cancel();
                                }
                                dialog.cancel();
                            }
                        })
                        .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.cancel();
                            }
                        });
                alertDialog.create().show();
            }
        }
    }

    /**
     * isAdded guards getChildFragmentManager, which throws when the fragment is detached;
     * commitAllowingStateLoss lets the replace go through even when the activity state has already
     * been saved.
     */
    private void setupAdView() {
        if(!isAdded() || adView == null) { // if fragment isn't attached, return
            return;
        }
        FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
        listenLiveAdViewFragment = new ListenLiveAdViewFragment();
        transaction.replace(R.id.adView, listenLiveAdViewFragment);
        transaction.commitAllowingStateLoss();
    }

    /**
     * The flag is set before the launch, so a later view creation in this instance takes the
     * direct stream path. The overlay is hidden after one second regardless of what the
     * interstitial activity does.
     */
    private void loadInterstitial() {
        interstitialShown = true;

        Intent i = new Intent(getActivity(), PreRollIMAActivity.class);
        getActivity().startActivity(i);
        // after 1 second, hide the overlay (still shows the background)
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                hideOverlay();
            }
        }, 1000);
    }

    /**
     * Does nothing before setupAdView has created the child fragment.
     */
    private void refreshAdView() {
        if(listenLiveAdViewFragment != null) {
            listenLiveAdViewFragment.refreshAd(adRefreshCount);
        }
    }

    /**
     * Loads the companion ad address held by StreamService, then runs a script that adds a
     * width=device-width viewport tag so the page scales to the screen, and swaps the station
     * image for the WebView.
     */
    private void showCompanionAd() {
        if(companionAdWebView != null) {
            companionAdWebView.loadUrl(StreamService.companionAdURL);
            companionAdWebView.loadUrl("javascript: var meta = document.createElement('meta'); meta.setAttribute('name', 'viewport'); meta.setAttribute('content', 'width=device-width'); document.getElementsByTagName('head')[0].appendChild(meta);");
            stationImageView.setVisibility(View.GONE);
            companionAdWebView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Loading a blank page stops the ad's content; onMetaDataReceived calls this first on every
     * update, so the ad only stays up while the track is "Commercial Break".
     */
    private void hideCompanionAd() {
        if(companionAdWebView != null) {
            companionAdWebView.setVisibility(View.GONE);
            companionAdWebView.loadUrl("about:blank");
            stationImageView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        ((MainActivity)getActivity()).getSupportActionBar().show();
        // These fields are only null before the first onResume; after that each pause unregisters
        // the receivers registered by the matching resume.
        if(playerStateReceiver != null) {
            getActivity().unregisterReceiver(playerStateReceiver);
        }
        if(playerMetaReceiver != null) {
            getActivity().unregisterReceiver(playerMetaReceiver);
        }
        if(playerAlbumReceiver != null) {
            getActivity().unregisterReceiver(playerAlbumReceiver);
        }

        companionAdWebView.onPause();
        // The same WebView onPause is also called through reflection; any reflective failure is
        // only printed.
        try {
            Class.forName("android.webkit.WebView")
                    .getMethod("onPause", (Class[]) null)
                    .invoke(companionAdWebView, (Object[]) null);
        } catch (InvocationTargetException i) {
            i.printStackTrace();
        } catch (NoSuchMethodException ne) {
            ne.printStackTrace();
        } catch (ClassNotFoundException ce) {
            ce.printStackTrace();
        } catch (IllegalAccessException ie) {
            ie.printStackTrace();
        }

        // Removes the session, cast state and remote media listeners so no Cast callback reaches a
        // paused screen.
        breakdownChromecast();

        // A cancelled Timer cannot be scheduled again, so the field is nulled and the next
        // onResume builds a new one.
        if(bannerAdRefreshTimer != null) {
            bannerAdRefreshTimer.cancel();
            bannerAdRefreshTimer = null;
        }
    }

    @Override
    public void onStart() {
        super.onStart();

    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
    }

    /**
     * Does nothing when no StreamingPlayer row exists. During a Cast session it only refreshes the
     * cast UI instead of starting local playback; otherwise it sends the play action to the
     * service as a foreground service. The icon and dialog update here reflect isPlaying at the
     * moment of the call, and later changes arrive through the state receiver.
     */
    private void startStreamService() {
        // Get the url of the stream from realm
        RealmResults<StreamingPlayer> streamingPlayer = realm.where(StreamingPlayer.class).findAll();

        if(streamingPlayer != null && streamingPlayer.size() > 0) {
            if(mSessionManager != null && mSessionManager.getCurrentCastSession() != null) { // we're chromecasting
                updateChromecastUI();
            }
            else { // we aren't casting anything, play the stream service
                Intent i = new Intent(getActivity(), StreamService.class);
                i.setAction("com.quarotor.mycountry955.ACTION_PLAYER_PLAY");
                ContextCompat.startForegroundService(getActivity(), i);
                if (BrandedApplication.getContext().isPlaying()) {
                    if (progress != null && progress.isShowing()) {
                        progress.dismiss();
                    }
                    playPauseButton.setImageResource(R.drawable.listen_live_player_pause);
                }

                // Analytics
                Analytics.getInstance(getActivity()).trackFirebaseStreamingPlayerEvent("play", "listen live", getActivity());
            }
        }
    }

    /**
     * Sends the stop action only when a StreamingPlayer row exists, then resets the artwork and
     * clears the metadata. Passing empty names makes onMetaDataReceived fall back to the on-air
     * info: a non-Talk station shows "On Air" and the show name, and a Talk station does the same
     * through setOnAirInfo.
     */
    private void stopStreamService() {
        // Get the url of the stream from realm
        RealmResults<StreamingPlayer> streamingPlayer = realm.where(StreamingPlayer.class).findAll();

        if(streamingPlayer != null && streamingPlayer.size() > 0) {
            Intent i = new Intent(getActivity(), StreamService.class);
            i.setAction("com.quarotor.mycountry955.ACTION_PLAYER_STOP");
            ContextCompat.startForegroundService(getActivity(), i);
            stationImageView.setImageResource(R.drawable.station_image);
            artistName = "";
            trackName = "";
            onMetaDataReceived("", "");

            // Analytics
            Analytics.getInstance(getActivity()).trackFirebaseStreamingPlayerEvent("pause", "listen live", getActivity());
        }
    }

    /**
     * While casting, the toggle follows the receiver's player state and does nothing when there is
     * no remote client; otherwise it follows the local service state. Either way the icon is
     * switched straight away without waiting for a state update.
     */
    private void playPause() {
        if(mSessionManager != null && mSessionManager.getCurrentCastSession() != null) { // we're streaming to chromecast, pass the play action to the chromecast
            if (mSessionManager.getCurrentCastSession().getRemoteMediaClient() != null) {
                RemoteMediaClient c = mSessionManager.getCurrentCastSession().getRemoteMediaClient();
                if (c.getPlayerState() ==  MediaStatus.PLAYER_STATE_PLAYING) {
                    c.pause();
                    playPauseButton.setImageResource(R.drawable.listen_live_player_play);
                } else {
                    c.play();
                    playPauseButton.setImageResource(R.drawable.listen_live_player_pause);
                }
            }
        }
        else {
            if (BrandedApplication.getContext().isPlaying()) { // playing, pause the stream
                stopStreamService();
                playPauseButton.setImageResource(R.drawable.listen_live_player_play);
            } else { // not playing, play the stream
                startStreamService();
                playPauseButton.setImageResource(R.drawable.listen_live_player_pause);
            }
        }
    }

    /**
     * The parameters shadow the fields of the same names. Only the exact title "Commercial Break"
     * counts as an ad break: it shows that title with no artist, and shows the companion ad when
     * the service has an ad address, otherwise the default image. With both names present, HTML
     * entities are decoded and the artist is upper-cased, so "Tom &amp; Jerry" becomes "TOM &
     * JERRY"; with either name empty, or on a Talk station, the on-air info is shown.
     */
    private void onMetaDataReceived(String trackName, String artistName) {

        hideCompanionAd();

        if(trackName.equals("Commercial Break")) {
            trackTextView.setText(trackName);
            artistTextView.setText("");
            if(!StreamService.companionAdURL.isEmpty()) {
                showCompanionAd();
            }
            else {
                stationImageView.setImageResource(R.drawable.station_image);
            }
        }
        else if(!stationType.equals("Talk")) {
            if(!trackName.isEmpty() && !artistName.isEmpty()) {
                artistTextView.setText(Html.fromHtml(artistName).toString().toUpperCase());
                trackTextView.setText(Html.fromHtml(trackName));
            }
            else { // artist or track name is empty, fall back to the on air info
                loadData();
                setOnAirInfo();
            }
        }
        else {
            setOnAirInfo();
        }
    }

    /**
     * Uses only the first OnAir row and only while it is still valid in Realm; with no rows the
     * labels keep their current text.
     */
    private void setOnAirInfo() {
        if(onAirInfo != null && onAirInfo.size() > 0) {
            OnAir onAir = onAirInfo.first();
            if(onAir.isValid()) { // OnAir is valid, set labels
                artistTextView.setText("On Air");
                trackTextView.setText(Html.fromHtml(onAir.getName()));
            }
        }
    }

    /**
     * Hidden entirely when adFreeEnabled is false. With ads hidden, the button opens the store
     * account page to manage the subscription; otherwise it opens AdFreeActivity. The click
     * handler reads the ads-hidden state again at tap time, so it acts on the state current at
     * that moment rather than when the label was set.
     */
    private void setupAdFreeButton() {
        if(adFreeEnabled) {
            spacerTextView.setVisibility(View.VISIBLE);
            adFreeButton.setVisibility(View.VISIBLE);

            if(BrandedApplication.getContext().isAdsHidden()) { // ads hidden, button for managing subscription
                adFreeButton.setText(getString(R.string.manage_subscription));
            }
            else { // ads not hidden, button for upgrading
                adFreeButton.setText(getString(R.string.upgrade_button));
            }

            adFreeButton.setOnClickListener(v -> {
                if(BrandedApplication.getContext().isAdsHidden()) { // ads hidden, show management page on the play store
                    try {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/account?utm_source=google&utm_medium=account&utm_campaign=my-account"));
                        startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                        e.printStackTrace();
                    }
                }
                else { // ads not hidden, show upgrade page
                    // The extras mark the upgrade screen as opened by the user and tag it with
                    // this screen's location id.
                    Intent i = new Intent(requireContext(), AdFreeActivity.class);
                    Bundle b = new Bundle();
                    b.putBoolean("userInitiated", true);
                    b.putString("locationId", "listenlive");
                    i.putExtras(b);
                    startActivity(i);
                }
            });
        }
        else {
            spacerTextView.setVisibility(View.GONE);
            adFreeButton.setVisibility(View.GONE);
        }
    }

    /**
     * ENDED and IDLE show the play icon and dismiss the buffering dialog, and IDLE also restores
     * the default artwork; BUFFERING shows the dialog with the pause icon; READY dismisses it and
     * keeps the pause icon. Any other value is only logged.
     */
    private void onStateChanged(int state) {
        Log.i(LOG_TAG, "onStateChanged: " + state);
        if (state == Player.STATE_ENDED) {
            if (progress != null && progress.isShowing()) {
                progress.dismiss();
            }
            playPauseButton.setImageResource(R.drawable.listen_live_player_play);
        } else if (state == Player.STATE_BUFFERING) {
            if (progress != null) {
                progress.setMessage("Buffering...");
                progress.show();
            }
            playPauseButton.setImageResource(R.drawable.listen_live_player_pause);
        } else if (state == Player.STATE_READY) {
            if (progress != null && progress.isShowing()) {
                progress.dismiss();
            }
            playPauseButton.setImageResource(R.drawable.listen_live_player_pause);
        } else if (state == Player.STATE_IDLE) {
            if (progress != null && progress.isShowing()) {
                progress.dismiss();
            }
            playPauseButton.setImageResource(R.drawable.listen_live_player_play);
            stationImageView.setImageResource(R.drawable.station_image);
        }
    }

    /**
     * Only for non-Talk stations that are currently playing: the labels are refilled from the
     * track and artist StreamService holds, and an artwork lookup is requested unless the current
     * track is an ad break.
     */
    private void getMetaDataHistory() {
        if(!stationType.equals("Talk")) { // only for stations with track/artist information
            // Check for existing metadata
            if (BrandedApplication.getContext().isPlaying()) {
                // Set the metadata if the player is playing
                trackName = StreamService.trackName;
                artistName = StreamService.artistName;
                onMetaDataReceived(trackName, artistName);
                // Fetch the album art
                if (!trackName.equals("Commercial Break")) {
                    StreamService.downloadAlbumArtURL(artistName, trackName, getActivity());
                }
            }
        }
    }

    private void call() {
        Utility.deepLink("app://call", "", (MainActivity)getActivity(), realm);
    }

    private void chat() {
        Utility.deepLink("app://chat", "", (MainActivity)getActivity(), realm);
    }

    /**
     * Builds the share text by station type. A Talk station gives "Listening to <show> on the
     * <app> app!" when a valid on-air row exists, and otherwise an empty message; other stations
     * give the artist and track when both are known, or a generic line. The store address is
     * always appended after a space, so an empty Talk message shares just a space and the address.
     */
    private void share() {
        String shareMessage = "";
        if(stationType.equals("Talk")) {
            loadData();
            if(onAirInfo != null && onAirInfo.size() > 0) {
                OnAir onAir = onAirInfo.first();
                if(onAir.isValid()) {
                    shareMessage = "Listening to " + onAir.getName() + " on the " + getResources().getString(R.string.app_name) + " app!";
                }
            }
        }
        else {
            if(artistName != null && trackName != null && !artistName.isEmpty() && !trackName.isEmpty()) {
                shareMessage = "Listening to " + artistName + " - " + trackName + " via the " + getResources().getString(R.string.app_name) + " app!";
            }
            else {
                shareMessage = "Listening to the " + getResources().getString(R.string.app_name) + " app!";
            }
        }

        Intent i = new Intent(Intent.ACTION_SEND);
        i.setType("text/plain");
        shareMessage = shareMessage + " " + getResources().getString(R.string.app_store_url);
        i.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.app_name));
        i.putExtra(Intent.EXTRA_TEXT, shareMessage);
        startActivity(Intent.createChooser(i, "Share via"));
    }

    private void recentlyPlayed() {
        Utility.deepLink("app://recentlyplayed", "", (MainActivity)getActivity(), realm);
    }

    private void reportAnIssue() {
        Utility.deepLink("app://feedback", "", (MainActivity)getActivity(), realm);
    }

    /**
     * Each call runs a fresh query and replaces the previous results.
     */
    private void loadData() {
        onAirInfo = realm.where(OnAir.class).findAll();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    /**
     * The content observer is registered per view in onCreateView, so it is unregistered here when
     * that view goes away.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // registered with each view in onCreateView
        if(mContentObserver != null) {
            getActivity().getApplicationContext().getContentResolver().unregisterContentObserver(mContentObserver);
        }
        parentView = null;
        System.gc();
    }

    /**
     * Closes the Realm opened in onAttach and releases the companion WebView that survived the
     * view teardown.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if(isAdded() && mContentObserver != null) {
            getActivity().getApplicationContext().getContentResolver().unregisterContentObserver(mContentObserver);
        }
        realm.close();
        if(companionAdWebView != null) {
            companionAdWebView.destroy();
            companionAdWebView = null;
        }
    }

    /**
     * Only a newly started session triggers casting; start failures, ends, resume failures and
     * suspensions just refresh the UI, and a resumed session neither reloads media nor refreshes
     * anything.
     */
    private class SessionManagerListenerImpl implements SessionManagerListener {
        @Override
        public void onSessionStarted(Session session, String sessionId) {
            startCasting();
        }

        @Override
        public void onSessionStarting(Session session) {

        }

        @Override
        public void onSessionStartFailed(Session session, int i) {
            updateChromecastUI();
        }

        @Override
        public void onSessionEnded(Session session, int i) {
            updateChromecastUI();
        }

        @Override
        public void onSessionResumed(Session session, boolean wasSuspended) {

        }

        @Override
        public void onSessionResumeFailed(Session session, int i) {
            updateChromecastUI();
        }

        @Override
        public void onSessionSuspended(Session session, int i) {
            updateChromecastUI();
        }

        @Override
        public void onSessionEnding(Session session) {

        }

        @Override
        public void onSessionResuming(Session session, String s) {

        }
    }

    /**
     * Keeps the Cast button visible only while devices are available; the isAdded check skips
     * callbacks that arrive after the fragment is detached.
     */
    private class CastStateListenerImpl implements CastStateListener {
        @Override
        public void onCastStateChanged(int newState) {
            if(isAdded()) {
                if(mMediaRouteButton != null) {
                    if (newState == CastState.NO_DEVICES_AVAILABLE) {
                        mMediaRouteButton.setVisibility(View.GONE);
                    } else {
                        mMediaRouteButton.setVisibility(View.VISIBLE);
                    }
                }
            }
        }
    }

    /**
     * Added to the remote client in startCasting; of its callbacks only status updates are used,
     * to resync the play icon and labels.
     */
    private class RemoteMediaClientListenerImpl implements RemoteMediaClient.Listener {
        @Override
        public void onStatusUpdated() {
            updateChromecastUI();
        }

        @Override
        public void onMetadataUpdated() {

        }

        @Override
        public void onQueueStatusUpdated() {

        }

        @Override
        public void onPreloadStatusUpdated() {

        }

        @Override
        public void onSendingRemoteMediaRequest() {

        }

        @Override
        public void onAdBreakStatusUpdated() {

        }
    }

    /**
     * Keeps the volume bar in line with volume changes made elsewhere, such as the hardware keys.
     * The setProgress call also fires the bar's listener, which writes the same volume back to the
     * audio manager.
     */
    public class SettingsContentObserver extends ContentObserver {
        private AudioManager audioManager;

        public SettingsContentObserver(Context context, Handler handler) {
            super(handler);
            audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        }

        /**
         * Changes this observer causes itself are not delivered to it.
         */
        public boolean deliverSelfNotifications() {
            return false;
        }

        public void onChange(boolean selfChange) {
                int currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
                volumeSeekbar.setProgress(currentVolume);
        }
    }

    /**
     * Cast setup failures, such as CastContext being unavailable, are printed and leave the Cast
     * fields null.
     */
    private void setupChromecast() {
        try {
        mMediaRouteButton = (MediaRouteButton) parentView.findViewById(R.id.media_route_button);
        chromecastSeekBar = (SeekBar) parentView.findViewById(R.id.chromecastSeekBar);
        CastButtonFactory.setUpMediaRouteButton(getActivity().getApplicationContext(), mMediaRouteButton);
        mCastContext = CastContext.getSharedInstance(getActivity());
        mSessionManager = CastContext.getSharedInstance(getActivity()).getSessionManager();
        }
        catch(Exception e) {
            System.out.println(e);
        }
    }

    /**
     * The whole body is inside one try, so when setupChromecast failed, the null session manager
     * throws here, the exception is printed, and the Cast button and bar are never configured.
     * Cast volume 0.35 shows as progress 35, and moving the bar to 35 sends 35 / 100 = 0.35 back,
     * but only while the session is connected.
     */
    private void setupChromecastSession() {
        try {
        mCastSession = mSessionManager.getCurrentCastSession();
        mSessionManager.addSessionManagerListener(mSessionManagerListener);
        mCastContext.addCastStateListener(mCastStateListener);

        if(mCastContext.getCastState() != CastState.NO_DEVICES_AVAILABLE) {
            mMediaRouteButton.setVisibility(View.VISIBLE);
        }
        else {
            mMediaRouteButton.setVisibility(View.GONE);
        }

        chromecastSeekBar.setMax(100);
        if(mCastSession != null) {
            chromecastSeekBar.setProgress((int)(mCastSession.getVolume() * 100));
            updateChromecastUI();
        }

        chromecastSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if(mCastSession != null && mCastSession.isConnected()) {
                    try {
                        mCastSession.setVolume(((double) progress / 100));
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
        }
        catch(Exception e) {
            System.out.println(e);
        }
    }

    /**
     * Called from onPause; the session is dropped so setupChromecastSession reads a fresh one on
     * the next resume.
     */
    private void breakdownChromecast() {
        if(mSessionManager != null) {
            mSessionManager.removeSessionManagerListener(mSessionManagerListener);
        }
        if(mCastContext != null) {
            mCastContext.removeCastStateListener(mCastStateListener);
        }
        if(mCastSession != null && mCastSession.getRemoteMediaClient() != null) {
            mCastSession.getRemoteMediaClient().removeListener(mRemoteMediaClientListener);
        }
        mCastSession = null;
    }

    /**
     * Does nothing without a StreamingPlayer row or when its playlist address is empty, and
     * request errors are ignored. Local playback is stopped first so only the Cast receiver plays.
     * The playlist is fetched with a Volley GET, every line is parsed into stream addresses, and
     * the first one is loaded as a live AAC stream with the app label as title and, when a
     * SiteInfo row exists, an artwork image built from its call sign.
     */
    private void startCasting() {
        // Check to see if there is a stream link before we start
        RealmResults<StreamingPlayer> streamingPlayer = realm.where(StreamingPlayer.class).findAll();
        if(streamingPlayer != null && streamingPlayer.size() > 0) {
            // Stop playing and stop the service, we are only streaming to chromecast now
            if(BrandedApplication.getContext().isPlaying()) {
                stopStreamService();
                playPauseButton.setImageResource(R.drawable.listen_live_player_play);
            }

            String plsUrl = streamingPlayer.first().getPlsUrl();
            if(!plsUrl.isEmpty()) { // we have a playlist url, fetch it and parse it to retrieve the individual streams
                StringRequest playlistRequest = new StringRequest(Request.Method.GET, plsUrl, new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        BufferedReader bufferedReader = new BufferedReader(new StringReader(response));
                        // A fresh list per response keeps the addresses of earlier sessions from
                        // piling up.
                        streamUrls = new LinkedList<String>();

                        String line;
                        try {
                            while ((line = bufferedReader.readLine()) != null) {
                                String url = parsePlaylistLine(line);
                                if (url != null && !url.equals("")) {
                                    streamUrls.add(url);
                                }
                            }
                        } catch (IOException e) {
                            e.printStackTrace();
                        }

                        if (streamUrls.size() > 0) {
                            String streamUrl = streamUrls.get(currentStreamUrlIndex);
                            // The session is read again because the response arrives later and the
                            // session may have ended in the meantime.
                            if(streamUrl != null && mSessionManager.getCurrentCastSession() != null) {
                                mCastSession = mSessionManager.getCurrentCastSession();
                                MediaMetadata mediaMetadata = new MediaMetadata(MediaMetadata.MEDIA_TYPE_MUSIC_TRACK);
                                mediaMetadata.putString(MediaMetadata.KEY_TITLE, getString(R.string.app_label));
                                // A separate Realm instance is opened for this single lookup and
                                // closed straight after building the metadata.
                                Realm realm = Realm.getDefaultInstance();
                                SiteInfo siteInfo = realm.where(SiteInfo.class).findFirst();
                                if(siteInfo != null) {
                                    mediaMetadata.addImage(new WebImage(Uri.parse("https://s3.amazonaws.com/TSM-Mobile/web/" + siteInfo.getCallSign() + "_wideorbitbg.jpg")));
                                }
                                realm.close();
                                // A live stream has no end, so the duration is set to
                                // Long.MAX_VALUE.
                                MediaInfo mediaInfo = new MediaInfo.Builder(streamUrl)
                                        .setStreamType(MediaInfo.STREAM_TYPE_LIVE)
                                        .setContentType("audio/aac")
                                        .setMetadata(mediaMetadata)
                                        .setStreamDuration(Long.MAX_VALUE)
                                        .build();

                                RemoteMediaClient remoteMediaClient = mCastSession.getRemoteMediaClient();
                                MediaLoadOptions loadOptions = new MediaLoadOptions.Builder().build();
                                // The listener is attached before load so the first status update
                                // after loading already reaches updateChromecastUI.
                                remoteMediaClient.addListener(mRemoteMediaClientListener);
                                remoteMediaClient.load(mediaInfo, loadOptions);
                            }
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {

                    }
                });
                VolleySingleton.getInstance(getActivity()).addToRequestQueue(playlistRequest);
            }
        }
    }

    /**
     * Returns everything from the first "http" onward, which also covers "https": a line "File1="
     * followed by an http address yields just the address. Lines without "http", such as
     * "[playlist]" or "NumberOfEntries=1", give an empty string, which the caller skips; only a
     * null line gives null.
     */
    private String parsePlaylistLine(String line) {
        if (line == null) {
            return null;
        }

        String trimmedLine = line.trim();

        if (trimmedLine.contains("http")) {
            return trimmedLine.substring(trimmedLine.indexOf("http"));
        }

        return "";
    }

    private void updateChromecastUI() {
        // The update runs 200 ms later through a Handler on the calling thread's looper, and the
        // isAdded check drops it if the fragment has been detached in the meantime.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!isAdded()) {
                    return;
                }
                // With a session: the device volume bar is swapped for the cast bar, the icon
                // follows the receiver's player state, the default artwork is shown, the labels
                // read "Casting to <device name>" with an empty track, and the service
                // notification is cancelled. Without one: the device bar returns, the icon shows
                // play, and the on-air info is restored.
                if (mSessionManager.getCurrentCastSession() != null) {
                    mCastSession = mSessionManager.getCurrentCastSession();
                    volumeSeekbar.setVisibility(View.GONE);
                    chromecastSeekBar.setVisibility(View.VISIBLE);
                    if(mSessionManager.getCurrentCastSession().getRemoteMediaClient() != null) {
                        if (mSessionManager.getCurrentCastSession().getRemoteMediaClient().getPlayerState() == MediaStatus.PLAYER_STATE_PLAYING) {
                            playPauseButton.setImageResource(R.drawable.listen_live_player_pause);
                        } else {
                            playPauseButton.setImageResource(R.drawable.listen_live_player_play);
                        }
                    }
                    stationImageView.setImageResource(R.drawable.station_image);
                    if(mCastSession.getCastDevice() != null) {
                        artistName = "Casting to " + mCastSession.getCastDevice().getFriendlyName();
                    }
                    trackName = "";
                    artistTextView.setText(artistName);
                    trackTextView.setText(trackName);

                    // Cancel the notification
                    NotificationManager nMgr = (NotificationManager) getActivity().getSystemService(Context.NOTIFICATION_SERVICE);
                    nMgr.cancel(StreamService.NOTIFICATION_ID);
                }
                else {
                    volumeSeekbar.setVisibility(View.VISIBLE);
                    chromecastSeekBar.setVisibility(View.GONE);
                    playPauseButton.setImageResource(R.drawable.listen_live_player_play);
                    setOnAirInfo();
                }
            }
        }, 200);
    }
}

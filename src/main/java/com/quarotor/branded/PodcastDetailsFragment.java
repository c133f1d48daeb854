/*
 * Shows one podcast episode's details and lets the user play, stop or download it, keeping its
 * controls in step with a player whose state lives in the application object and is shared with
 * other screens. onCreateView looks the episode up from the "url" argument, fills the texts and
 * image, and sets the first play and download icons. Clicks send play or stop intents to
 * PodcastService and log analytics. While resumed, the fragment listens for player state
 * broadcasts to redraw the play button, and a Timer refreshes the banner ad fragment on the UI
 * thread; onPause undoes both.
 */
package com.quarotor.branded;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.exoplayer2.Player;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.quarotor.branded.activity.MainActivity;
import com.quarotor.branded.helper.Analytics;
import com.quarotor.branded.model.CompletionHandler;
import com.quarotor.branded.model.GenericPodcast;
import com.quarotor.branded.service.PodcastService;

import io.realm.Realm;

import java.util.Timer;
import java.util.TimerTask;

public class PodcastDetailsFragment extends BrandedFragment {

    /**
     * Stays null when there is no "url" argument; every handler checks it, so the screen is then
     * left empty and its buttons do nothing beyond showing the compact player.
     */
    private GenericPodcast podcast;
    private FrameLayout compactPlayerContainerView;
    private FrameLayout adView;
    private ImageButton downloadButton;
    /**
     * A new receiver is built in each onResume and unregistered in onPause, so registration always
     * pairs with those two callbacks.
     */
    private BroadcastReceiver playerStateReceiver;
    private PodcastAdViewFragment podcastAdViewFragment;
    /**
     * Non-null only between onResume and onPause: it is built only when null and is cancelled and
     * cleared on pause, so a repeated resume cannot schedule a second refresh loop.
     */
    private Timer bannerAdRefreshTimer;
    private TimerTask bannerAdRefreshTimerTask;

    private View parentView;
    /**
     * Opened in onAttach and closed in onDestroy.
     */
    private Realm realm;

    private ImageView podcastImage;
    private ProgressBar downloadProgressBar;
    private TextView dateTextView;
    private TextView titleTextView;
    private TextView descriptionTextView;
    private TextView segmentTextView;
    private TextView showTextView;
    private TextView brandTextView;
    private ImageButton playButton;

    /**
     * When null, onResume passes null to changeTitle rather than keeping the previous screen's
     * title.
     */
    private String navbarTitle = null;

    public PodcastDetailsFragment() {

    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        realm = Realm.getDefaultInstance();

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        parentView = inflater.inflate(R.layout.fragment_podcast_details, container, false);

        playButton = (ImageButton) parentView.findViewById(R.id.playButton);

        // Toggles playback: stops when this episode is the one playing, otherwise selects this
        // episode and starts it, then shows the compact player.
        playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if (podcast != null) {

                    // If a different episode is playing, this test fails and the else branch
                    // switches the shared selection to this episode instead of stopping.
                    if (BrandedApplication.getContext().isPodcastPlaying() &&
                            BrandedApplication.getContext().getSelectedPodcastURL().equals(podcast.getPodcastURL())) {
                        stopStreamService();
                        updatePlayButton(R.drawable.podcast_play_small);

                        // Analytics take the application's selected podcast, not this fragment's
                        // field, and are skipped when none is selected.
                        if (BrandedApplication.getContext().getSelectedPodcast() != null) {
                            Analytics.getInstance(getActivity()).
                                    trackFirebasePodcastEvent("pause", BrandedApplication.getContext().getSelectedPodcast(), null,
                                            getActivity());

                            Analytics.getInstance(getActivity()).trackFirebasePodcastPlayerEvent(Analytics.PodcastPlayerEvent.AUDIO_PAUSE, "details view",
                                    (BrandedApplication.getContext()).getSelectedPodcast(), getActivity());
                        }

                    } else {
                        // Set before the play intent goes out, so the shared selection already
                        // names this episode when onStateChanged compares URLs for the broadcasts
                        // that follow.
                        BrandedApplication.getContext().setSelectedPodcastURL(podcast.getPodcastURL());
                        startStreamService();
                        updatePlayButton(R.drawable.podcast_pause_small);

                        if (BrandedApplication.getContext().getSelectedPodcast() != null) {
                            Analytics.getInstance(getActivity()).
                                    trackFirebasePodcastEvent("play", BrandedApplication.getContext().getSelectedPodcast(), null,
                                            getActivity());

                            Analytics.getInstance(getActivity()).trackFirebasePodcastPlayerEvent(Analytics.PodcastPlayerEvent.AUDIO_PLAYBACK, "details view",
                                    (BrandedApplication.getContext()).getSelectedPodcast(), getActivity());

                        }
                    }

                }

                // force is true so the compact player appears right away, even before playback
                // reports that it is playing.
                showCompactPlayerView(true);
            }
        });

        downloadButton = (ImageButton) parentView.findViewById(R.id.downloadButton);
        downloadProgressBar = (ProgressBar) parentView.findViewById(R.id.downloadProgressBar);

        downloadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                download();
            }
        });

        podcastImage = (ImageView) parentView.findViewById(R.id.podcastImage);
        dateTextView = (TextView) parentView.findViewById(R.id.dateTextView);
        titleTextView = (TextView) parentView.findViewById(R.id.titleTextView);
        descriptionTextView = (TextView) parentView.findViewById(R.id.descriptionTextView);
        segmentTextView = (TextView) parentView.findViewById(R.id.segmentTextView);
        showTextView = (TextView) parentView.findViewById(R.id.showTextView);
        brandTextView = (TextView) parentView.findViewById(R.id.brandTextView);

        // This instance is used only when no child fragment tagged "tag" exists yet; otherwise it
        // is dropped.
        PodcastPlayerCompactFragment compactFragment = new PodcastPlayerCompactFragment();
        compactPlayerContainerView = (FrameLayout) parentView.findViewById(R.id.compactPlayerView);

        // the child fragment manager keeps the player when the view is made again
        if (getChildFragmentManager().findFragmentByTag("tag") == null) {
            getChildFragmentManager().beginTransaction().add(R.id.compactPlayerView, compactFragment, "tag").commit();
        }

        adView = (FrameLayout) parentView.findViewById(R.id.adView);

        // Without arguments or a "url" key, loadData and updateDownloadButton never run, and the
        // play button below still gets the play icon.
        if (getArguments() != null) {

            if (getArguments().containsKey("url")) {
                podcast = PodcastService.getPodcast(getArguments().getString("url"));
                loadData();
                updateDownloadButton();
            }
            if (getArguments().containsKey("navbarTitle")) {
                navbarTitle = getArguments().getString("navbarTitle");
            }

        }

        // The first icon is pause only when the shared player is playing and its selected URL
        // equals this episode's URL.
        if (podcast != null && BrandedApplication.getContext().isPodcastPlaying() &&
                BrandedApplication.getContext().getSelectedPodcastURL().equals(podcast.getPodcastURL())) {

            updatePlayButton(R.drawable.podcast_pause_small);
        } else {
            updatePlayButton(R.drawable.podcast_play_small);
        }

        return parentView;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {

    }

    /**
     * ContextCompat.startForegroundService calls startForegroundService on Android 8.0 and later
     * and startService before that, so the play action reaches PodcastService on every API level.
     */
    private void startStreamService() {

        Intent intent = new Intent(getActivity(), PodcastService.class);
        intent.setAction("com.quarotor.mycountry955.ACTION_PLAYER_PLAY");
        ContextCompat.startForegroundService(getActivity(), intent);


        // The intent is handled asynchronously, so this reads the playing flag as it stands when
        // the intent is sent; state broadcasts handled in onStateChanged correct the icon later.
        if (BrandedApplication.getContext().isPodcastPlaying()) {

            updatePlayButton(R.drawable.podcast_pause_small);
        }
    }

    /**
     * The stop action is sent the same way as play, as an intent to the same service.
     */
    private void stopStreamService() {

        Intent intent = new Intent(getActivity(), PodcastService.class);
        intent.setAction("com.quarotor.mycountry955.ACTION_PLAYER_STOP");

        ContextCompat.startForegroundService(getActivity(), intent);

    }

    private void loadData() {
        if (podcast != null) {
            // The station image stands in while loading, for an empty URL and on failure; RGB_565
            // stores 2 bytes per pixel instead of 4 for ARGB_8888, halving cache memory for this
            // image.
            DisplayImageOptions options = new DisplayImageOptions.Builder()
                    .showImageOnLoading(R.drawable.station_image) // resource or drawable
                    .showImageForEmptyUri(R.drawable.station_image) // resource or drawable
                    .showImageOnFail(R.drawable.station_image) // resource or drawable
                    .cacheInMemory(true)
                    .bitmapConfig(Bitmap.Config.RGB_565)
                    .imageScaleType(ImageScaleType.EXACTLY)
                    .cacheOnDisk(true)
                    .build();

            ImageLoader.getInstance().displayImage(podcast.getImageURL(), podcastImage, options);

            // The date is formatted by PodcastService and then upper-cased.
            dateTextView.setText(PodcastService.getPodcastFormattedDate(podcast.getDate()).toUpperCase());
            titleTextView.setText(podcast.getTitle());
            descriptionTextView.setText(podcast.getSummary());
            segmentTextView.setText(podcast.getSegment());
            showTextView.setText(podcast.getShow());
            brandTextView.setText(getString(R.string.app_name));
        }
    }

    /**
     * Runs on every resume; replace swaps out any earlier ad fragment, so podcastAdViewFragment
     * always points at the one now in the container, and commitAllowingStateLoss does not throw if
     * state was already saved.
     */
    private void setupAdView() {
        if (isAdded() && adView != null) {
            FragmentTransaction ft = getChildFragmentManager().beginTransaction();
            podcastAdViewFragment = new PodcastAdViewFragment();
            ft.replace(R.id.adView, podcastAdViewFragment);
            ft.commitAllowingStateLoss();
        }
    }

    /**
     * Called from the refresh timer through the UI thread; does nothing until setupAdView has
     * created the ad fragment.
     */
    private void refreshAdView() {
        if (podcastAdViewFragment != null) {
            podcastAdViewFragment.refreshAd();
        }
    }

    /**
     * Both branches show the button and hide the progress bar, undoing what download() set; the
     * downloaded icon is left untinted while the download icon gets the link color.
     */
    private void updateDownloadButton() {

        if (podcast != null) {
            if (PodcastService.isPodcastDownloaded(podcast.getPodcastURL())) {
                downloadButton.setVisibility(View.VISIBLE);
                downloadProgressBar.setVisibility(View.GONE);
                downloadButton.setImageDrawable(getResources().getDrawable(R.drawable.podcast_downloaded));
            } else {
                downloadButton.setVisibility(View.VISIBLE);
                downloadProgressBar.setVisibility(View.GONE);

                // On API 21 and later a SRC_IN color filter tints the drawable directly; older
                // versions go through DrawableCompat wrap and setTint.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

                    Drawable unwrappedDrawable = getResources().getDrawable(R.drawable.podcast_download);
                    unwrappedDrawable.setColorFilter(getResources().getColor(R.color.link_color), PorterDuff.Mode.SRC_IN);
                    downloadButton.setImageDrawable(unwrappedDrawable);
                } else {

                    Drawable unwrappedDrawable = getResources().getDrawable(R.drawable.podcast_download);
                    Drawable wrappedDrawable = DrawableCompat.wrap(unwrappedDrawable);
                    DrawableCompat.setTint(wrappedDrawable, getResources().getColor(R.color.link_color));
                    downloadButton.setImageDrawable(DrawableCompat.unwrap(wrappedDrawable));
                }
            }
        }
    }

    /**
     * Tints whichever icon resource is passed, the play or the pause icon, with the link color,
     * using the same API split as the download button.
     */
    private void updatePlayButton(int drawable) {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

            Drawable unwrappedDrawable = getResources().getDrawable(drawable);
            unwrappedDrawable.setColorFilter(getResources().getColor(R.color.link_color), PorterDuff.Mode.SRC_IN);
            playButton.setImageDrawable(unwrappedDrawable);
        } else {

            Drawable unwrappedDrawable = getResources().getDrawable(drawable);
            Drawable wrappedDrawable = DrawableCompat.wrap(unwrappedDrawable);
            DrawableCompat.setTint(wrappedDrawable, getResources().getColor(R.color.link_color));
            playButton.setImageDrawable(DrawableCompat.unwrap(wrappedDrawable));
        }

    }

    /**
     * Swaps the button for a progress bar until the handler runs; both outcomes call
     * updateDownloadButton, which picks the icon from whether the file is now downloaded, so a
     * failure brings back the download icon.
     */
    private void download() {
        if (podcast != null) {
            downloadButton.setVisibility(View.GONE);
            downloadProgressBar.setVisibility(View.VISIBLE);
            PodcastService.downloadPodcast(podcast.getPodcastURL(), new CompletionHandler() {
                @Override
                public void onSuccess() {
                    // The callback can arrive after the fragment is detached, when getResources
                    // would throw IllegalStateException.
                    if (isAdded()) {
                        updateDownloadButton();
                    }
                }

                @Override
                public void onFailure() {
                    if (isAdded()) {
                        updateDownloadButton();
                    }
                }
            });
        }
    }

    // state values as broadcast by the player service
    private void onStateChanged(int state) {

        // Broadcasts are ignored when nothing is selected or the selection is another episode.
        if (podcast != null && BrandedApplication.getContext().getSelectedPodcastURL() != null &&
                BrandedApplication.getContext().getSelectedPodcastURL().equals(podcast.getPodcastURL())) {

            // ENDED and IDLE show play; BUFFERING shows pause because playback is still wanted;
            // READY shows pause only when playWhenReady is true, so a paused but ready player
            // shows play.
            if (state == Player.STATE_ENDED) {
                updatePlayButton(R.drawable.podcast_play_small);
            } else if (state == Player.STATE_BUFFERING) {
                updatePlayButton(R.drawable.podcast_pause_small);
            } else if (state == Player.STATE_READY) {

                if (BrandedApplication.getContext().getmPlayer() != null && BrandedApplication.getContext().getmPlayer().getPlayWhenReady()) {
                    updatePlayButton(R.drawable.podcast_pause_small);
                } else {
                    updatePlayButton(R.drawable.podcast_play_small);
                }
            } else if (state == Player.STATE_IDLE) {

                updatePlayButton(R.drawable.podcast_play_small);
            }
        }
    }

    /**
     * Alpha 0 marks the container as hidden; setting alpha to 1 before the fade means later calls
     * see it as shown and don't replay the animation. Without force it appears only while a
     * podcast is playing.
     */
    private void showCompactPlayerView(boolean force) {

        if (compactPlayerContainerView.getAlpha() == 0 && (BrandedApplication.getContext()
                .isPodcastPlaying() || force)) {

            compactPlayerContainerView.setVisibility(View.VISIBLE);

            // Fades from 0.2 to full opacity over 600 ms, and fillAfter keeps the final frame.
            AlphaAnimation alphaAnim = new AlphaAnimation(0.2f, 1.0f);
            alphaAnim.setDuration(600);
            alphaAnim.setFillAfter(true);

            compactPlayerContainerView.setAlpha(1.0f);
            compactPlayerContainerView.startAnimation(alphaAnim);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // The host must be MainActivity; the casts here and in onPause throw ClassCastException
        // otherwise.
        if (navbarTitle != null) {
            ((MainActivity) getActivity()).changeTitle(navbarTitle);
        } else {
            ((MainActivity) getActivity()).changeTitle(null);
        }

        ((MainActivity) getActivity()).imageButton.setAlpha(0f);

        // A fresh ad fragment is put in place on every resume.
        setupAdView();

        // java.util.Timer counts in milliseconds and the same value is used as delay and period,
        // so a frequency of 30000 refreshes the ad 30 s after resume and every 30 s after that.
        if (bannerAdRefreshTimer == null) {
            bannerAdRefreshTimer = new Timer();

            bannerAdRefreshTimerTask = new TimerTask() {

                @Override
                public void run() {

                    // TimerTask runs on the Timer's own thread, so the refresh is posted to the UI
                    // thread, where fragment and view work must happen.
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            refreshAdView();
                        }
                    });
                }
            };

            bannerAdRefreshTimer.schedule(bannerAdRefreshTimerTask,
                    BrandedApplication.getContext().getAdRefreshFrequencyListenLive(),
                    BrandedApplication.getContext().getAdRefreshFrequencyListenLive());
        }

        // A new receiver per resume means onPause always unregisters exactly the one registered
        // here.
        playerStateReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent.hasExtra("state")) {
                    // The default of -1 matches none of the Player states tested in
                    // onStateChanged, so that call changes nothing.
                    int state = intent.getIntExtra("state", -1);
                    onStateChanged(state);
                }
            }
        };
        IntentFilter iff = new IntentFilter("com.quarotor.mycountry955.BROADCAST_PLAYER_STATE");
        getActivity().registerReceiver(playerStateReceiver, iff);

        // Not forced, so the compact player is shown on return only if something is already
        // playing.
        showCompactPlayerView(false);

        // Pairs with the "hide details" event sent in onPause.
        if (podcast != null) {
            Analytics.getInstance(getActivity()).trackFirebasePodcastEvent("show details", podcast, null, getActivity());
        }
    }


    @Override
    public void onPause() {
        super.onPause();

        ((MainActivity) getActivity()).imageButton.setAlpha(1f);

        // The field is not cleared here; the next onResume replaces it with a newly registered
        // receiver.
        if (playerStateReceiver != null) {
            getActivity().unregisterReceiver(playerStateReceiver);
        }

        if (podcast != null) {
            Analytics.getInstance(getActivity()).trackFirebasePodcastEvent("hide details", podcast, null, getActivity());
        }

        // cancel drops the scheduled task and ends the timer thread; clearing the field lets the
        // next onResume build a new timer.
        if (bannerAdRefreshTimer != null) {
            bannerAdRefreshTimer.cancel();
            bannerAdRefreshTimer = null;
        }

    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Drops the reference to the destroyed view tree.
        parentView = null;
        System.gc();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Closes the Realm instance opened in onAttach.
        realm.close();
    }


}

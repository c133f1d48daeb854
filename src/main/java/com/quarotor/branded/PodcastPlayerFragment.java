/*
 * Shows playback controls and details for the podcast currently selected in the application, and
 * keeps them in step with PodcastService. User actions go out as intents with an action string,
 * sent to the service through startForegroundService. State and progress come back as broadcasts,
 * received only between onResume and onPause. These broadcasts drive the play/pause icon, the
 * loading dialog, the progress bar, the seek bar and the time labels. Progress moves around as a
 * fraction: updateProgress scales it by 100 for the bar and by 1000 for the seek bar, and the seek
 * listener divides by 1000 to get it back.
 */
package com.quarotor.branded;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;

import com.google.android.exoplayer2.Player;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.quarotor.branded.helper.Analytics;
import com.quarotor.branded.helper.Utility;
import com.quarotor.branded.model.GenericPodcast;
import com.quarotor.branded.service.PodcastService;

import io.realm.Realm;

public class PodcastPlayerFragment extends DialogFragment {
    /**
     * Opened in onAttach and closed in onDestroy; this class does not otherwise read it.
     */
    private Realm realm;

    /**
     * Loading dialog shown on buffering and dismissed on idle, ready, ended or once playback is
     * already running; every use null-checks it, so the player works without one.
     */
    protected ProgressDialog progress;
    /**
     * Both receivers are created in onResume and unregistered in onPause, so state and progress
     * updates reach the views only while the fragment is resumed.
     */
    private BroadcastReceiver playerStateReceiver;
    private BroadcastReceiver playerProgressReceiver;

    private View parentView;
    /**
     * progressBar, progressSeekBar, the two time labels, dateTextView and showTextView are
     * null-checked at each use, so a layout may leave any of them out.
     */
    protected ProgressBar progressBar;
    protected SeekBar progressSeekBar;
    protected TextView durationTextView;
    protected TextView currentTimeTextView;
    protected ImageView podcastImageView;
    protected TextView showTextView;
    protected TextView dateTextView;
    protected TextView titleTextView;
    protected ImageButton playPauseButton;
    protected ImageButton jumpForwardButton;
    protected ImageButton jumpBackwardButton;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        realm = Realm.getDefaultInstance();
    }

    @Override
    public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        // Sets the icon from the app-wide playing flag, because no state broadcast has arrived yet
        // when the view is built.
        if (BrandedApplication.getContext().isPlaying()) {
            playPauseButton.setImageResource(R.drawable.podcast_pause);
        } else {
            playPauseButton.setImageResource(R.drawable.podcast_play);
        }

        // Restores the saved position for the selected URL so the bars are right before the first
        // progress broadcast; skipped when no URL is selected.
        if (BrandedApplication.getContext().getSelectedPodcastURL() != null) {
            double progress = PodcastService.getPodcastProgress(BrandedApplication.getContext().getSelectedPodcastURL());
            updateProgress(progress);
        }

        refreshMetaData();

        if (progressSeekBar != null) {
            progressSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Runs for programmatic changes too, since fromUser is ignored, so every
                    // updateProgress call also refreshes the labels; e.g. seek value 250 with
                    // duration 3600 gives 0.25 * 3600 = 900 as current time and 2700 remaining.
                    double duration = BrandedApplication.getContext().getmPlayer().getDuration();
                    double progressPcnt = progress / (double) 1000;
                    double currentTime = progressPcnt * duration;
                    updateDurationAndCurrentTime(duration, currentTime);
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                    // Stop the service while scrubbing
                    stopStreamService();
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                    // Save the scrubbed position
                    double progress = seekBar.getProgress() / (double) 1000;
                    // Stores the fraction (e.g. 620 / 1000 = 0.62) before the play request below
                    // is sent, so the saved position is in place when the service is asked to
                    // start again.
                    PodcastService.savePodcastProgress(progress);

                    // Start service back up
                    startStreamService();

                    // The scrub event carries the selected podcast, so it is only logged when one
                    // exists.
                    if (BrandedApplication.getContext().getSelectedPodcast() != null) {
                        Analytics.getInstance(getActivity()).trackFirebasePodcastEvent("scrub", BrandedApplication.getContext().getSelectedPodcast(), null, getActivity());
                    }
                }
            });
        }

        return parentView;
    }

    /**
     * Writes nothing to the bundle, so no fragment state is saved here.
     */
    @Override
    public void onSaveInstanceState(Bundle outstate) {
    }

    @Override
    public void onResume() {
        super.onResume();

        playerStateReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent.hasExtra("state")) {
                    // A default of -1 matches none of the Player state constants, so
                    // onStateChanged would leave the UI unchanged.
                    int state = intent.getIntExtra("state", -1);
                    onStateChanged(state);
                }
            }
        };
        getActivity().registerReceiver(playerStateReceiver, new IntentFilter("com.quarotor.mycountry955.BROADCAST_PLAYER_STATE"));

        playerProgressReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Only broadcasts carrying "progress" are handled; missing duration or time arrive
                // as -1 and are passed through unchanged.
                if (intent.hasExtra("progress")) {
                    double progress = intent.getDoubleExtra("progress", -1);
                    double duration = intent.getDoubleExtra("duration", -1);
                    double currentTime = intent.getDoubleExtra("time", -1);
                    onProgressChanged(progress, duration, currentTime);
                }
            }
        };
        getActivity().registerReceiver(playerProgressReceiver, new IntentFilter("com.quarotor.mycountry955.BROADCAST_PLAYER_PROGRESS"));

    }

    @Override
    public void onPause() {
        super.onPause();
        // The fields are null only if onResume never ran, so this guards a pause without a prior
        // resume.
        if (playerStateReceiver != null) {
            getActivity().unregisterReceiver(playerStateReceiver);
        }

        if (playerProgressReceiver != null) {
            getActivity().unregisterReceiver(playerProgressReceiver);
        }
    }

    /**
     * Toggles on isPodcastPlaying and does nothing when no podcast is selected. The icon is set
     * right away, and later state broadcasts may change it again.
     */
    protected void playPause () {
        if (BrandedApplication.getContext().isPodcastPlaying()) {
            if (BrandedApplication.getContext().getSelectedPodcast() != null) {
                stopStreamService();
                playPauseButton.setImageResource(R.drawable.podcast_play);
                Analytics.getInstance(getActivity()).trackFirebasePodcastEvent("pause", BrandedApplication.getContext().getSelectedPodcast(), null, getActivity());
            }
        } else {
            if (BrandedApplication.getContext().getSelectedPodcast() != null) {
                startStreamService();
                playPauseButton.setImageResource(R.drawable.podcast_pause);
                Analytics.getInstance(getActivity()).trackFirebasePodcastEvent("play", BrandedApplication.getContext().getSelectedPodcast(), null, getActivity());
            }
        }
    }

    /**
     * Seeking is left entirely to the service; the fragment changes no view here, and the new
     * position shows only when a progress broadcast arrives.
     */
    protected void jumpBackward () {
        Intent serviceIntent = new Intent(getActivity(), PodcastService.class);
        serviceIntent.setAction("com.quarotor.mycountry955.ACTION_PLAYER_BACKWARD");
        // startForegroundService both starts the service if needed and delivers the action to a
        // running one, so every command uses this same call.
        ContextCompat.startForegroundService(getActivity(), serviceIntent);
    }

    protected void jumpForward () {
        Intent serviceIntent = new Intent(getActivity(), PodcastService.class);
        serviceIntent.setAction("com.quarotor.mycountry955.ACTION_PLAYER_FORWARD");
        ContextCompat.startForegroundService(getActivity(), serviceIntent);
    }

    private void startStreamService () {
        // Start the stream service
        Intent serviceIntent = new Intent(getActivity(), PodcastService.class);
        serviceIntent.setAction("com.quarotor.mycountry955.ACTION_PLAYER_PLAY");
        ContextCompat.startForegroundService(getActivity(), serviceIntent);

        // The play request is handled asynchronously, so this branch only catches playback already
        // running; otherwise the STATE_READY broadcast later dismisses the dialog and sets the
        // icon.
        if (BrandedApplication.getContext().isPlaying()) {
            // Dismiss loading spinner
            if (progress != null && progress.isShowing()) {
                progress.dismiss();
            }

            // Set the play button to pause
            playPauseButton.setImageResource(R.drawable.podcast_pause);
        }
    }

    private void stopStreamService () {
        Intent serviceIntent = new Intent(getActivity(), PodcastService.class);
        serviceIntent.setAction("com.quarotor.mycountry955.ACTION_PLAYER_STOP");
        ContextCompat.startForegroundService(getActivity(), serviceIntent);
    }

    /**
     * Maps player states to the UI: idle and ended show play; buffering shows the dialog and the
     * pause icon; ready chooses the icon from playWhenReady and reloads metadata. Other values
     * change nothing.
     */
    private void onStateChanged (int state) {
        if (state == Player.STATE_IDLE) {
            // Idle
            if (progress != null && progress.isShowing()) {
                progress.dismiss();
            }

            playPauseButton.setImageResource(R.drawable.podcast_play);
        } else if (state == Player.STATE_BUFFERING) {
            // Buffering
            if (progress != null) {
                progress.setMessage("Buffering...");
                progress.show();
            }

            playPauseButton.setImageResource(R.drawable.podcast_pause);
        } else if (state == Player.STATE_READY) {
            // Ready
            if (progress != null && progress.isShowing()) {
                progress.dismiss();
            }

            // Ready can mean paused, so playWhenReady, not the state, decides the icon; the player
            // is null-checked first.
            if (BrandedApplication.getContext().getmPlayer() != null && BrandedApplication.getContext().getmPlayer().getPlayWhenReady()) {
                playPauseButton.setImageResource(R.drawable.podcast_pause);
            } else {
                playPauseButton.setImageResource(R.drawable.podcast_play);
            }

            // Metadata is reloaded on each ready state so the views follow a change of selected
            // podcast.
            refreshMetaData();
        } else if (state == Player.STATE_ENDED) {
            // Ended
            if (progress != null && progress.isShowing()) {
                progress.dismiss();
            }

            playPauseButton.setImageResource(R.drawable.podcast_play);
        }
    }

    private void onProgressChanged (double progress, double duration, double currentTime) {
        updateProgress(progress);
        updateDurationAndCurrentTime(duration, currentTime);
    }

    /**
     * Rounds after scaling: 0.4567 becomes 46 on the bar and 457 on the seek bar.
     */
    private void updateProgress (double progress) {
        if (progressBar != null) {
            int progressPcnt = (int) Math.round(progress * 100);
            progressBar.setProgress(progressPcnt);
        }

        if (progressSeekBar != null) {
            int progressScaled = (int) Math.round(progress * 1000);
            progressSeekBar.setProgress(progressScaled);
        }
    }

    private void updateDurationAndCurrentTime (double duration, double currentTime) {
        if (durationTextView != null) {
            // Shows remaining time rather than total: duration 3600 and current time 900 give
            // 2700.
            durationTextView.setText(Utility.formatTime(duration - currentTime));
        }

        if (currentTimeTextView != null) {
            currentTimeTextView.setText(Utility.formatTime(currentTime));
        }
    }

    /**
     * With no selected podcast the views keep whatever they showed before.
     */
    private void refreshMetaData () {
        if (BrandedApplication.getContext().getSelectedPodcast() != null) {
            GenericPodcast selectedPodcast = BrandedApplication.getContext().getSelectedPodcast();

            // Load the podcast image, falling back to the station image
            DisplayImageOptions options = new DisplayImageOptions.Builder()
                    .showImageOnLoading(R.drawable.station_image)
                    .showImageForEmptyUri(R.drawable.station_image)
                    .showImageOnFail(R.drawable.station_image)
                    .cacheInMemory(true)
                    .bitmapConfig(Bitmap.Config.RGB_565)
                    .imageScaleType(ImageScaleType.EXACTLY)
                    .cacheOnDisk(true)
                    .build();
            // The station image stands in while loading, for an empty URL and on failure; results
            // are cached in memory and on disk, and RGB_565 decoding is used.
            ImageLoader.getInstance().displayImage(selectedPodcast.getImageURL(), podcastImageView, options);

            if (dateTextView != null) {
                dateTextView.setText(PodcastService.getPodcastFormattedDate(selectedPodcast.getDate()).toUpperCase());
            }

            titleTextView.setText(selectedPodcast.getTitle());

            if (showTextView != null) {
                showTextView.setText(selectedPodcast.getShow());
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Closes the instance obtained in onAttach.
        realm.close();
    }
}

/*
 * Tests the episode details screen and its compact player, with the newest Morning Show episode
 * opened in setUp. play clicks the play button, takes the PLAY intent the click started and runs
 * it on a controller-built PodcastService, then waits for the shared player to be ready. Later
 * intents go through the same controller, so a single service instance handles the whole sequence.
 * The first test checks the details text, the time labels, pausing and two downloads. The second
 * checks that the compact player is not duplicated after navigating away and back, and that
 * scrubbing, jumping and play-pause send the expected service actions.
 */
package com.quarotor.branded;

import static com.quarotor.branded.TestSupport.idleUntil;
import static com.quarotor.branded.TestSupport.nextStartedService;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.android.exoplayer2.Player;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.quarotor.branded.activity.MainActivity;
import com.quarotor.branded.model.GenericPodcast;
import com.quarotor.branded.service.PodcastService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class PodcastScreensTest {
    /**
     * NEWEST is the episode setUp opens, and it is what getSelectedPodcastURL and
     * getPodcastProgress are keyed by below.
     */
    private static final String NEWEST = "http://localhost/podcasts/ep-morning-3.mp3";
    /**
     * PLAY and STOP are given as literal action strings and passed to nextStartedService as the
     * action each click must have started.
     */
    private static final String PLAY = "com.quarotor.mycountry955.ACTION_PLAYER_PLAY";
    private static final String STOP = "com.quarotor.mycountry955.ACTION_PLAYER_STOP";

    private BrandedApplication app;
    private MainActivity activity;

    @Before
    public void setUp() {
        TestSupport.reset();
        activity = TestSupport.startApp().get();
        app = BrandedApplication.getContext();
        TestSupport.openNewestMorningEpisode(activity);
    }

    /**
     * The view with this id must be a TextView, or the cast throws.
     */
    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private ServiceController<PodcastService> play() {
        activity.findViewById(R.id.playButton).performClick();
        // Robolectric does not run a started service by itself, so the intent from the click is
        // fed to a built service with start id 1; later commands use 2 and 3.
        ServiceController<PodcastService> service = Robolectric.buildService(PodcastService.class,
                nextStartedService(PodcastService.class, PLAY)).create().startCommand(0, 1);
        // The player is checked for null first because the service may not have created it yet
        // when polling starts.
        idleUntil(() -> app.getmPlayer() != null && app.getmPlayer().getPlaybackState() == Player.STATE_READY);
        return service;
    }

    @Test
    public void detailsShowTheEpisodeAndPlayPauseAndDownloadIt() {
        GenericPodcast episode = PodcastService.getPodcast(NEWEST);
        assertEquals("Morning Show Podcast", activity.getSupportActionBar().getTitle());
        // The date label shows the service's formatted date in upper case, so the expected value
        // is built the same way.
        assertEquals(PodcastService.getPodcastFormattedDate(episode.getDate()).toUpperCase(), text(R.id.dateTextView));
        assertEquals("Coffee & Country: Holiday Road Trips", text(R.id.titleTextView));
        assertEquals(episode.getSummary(), text(R.id.descriptionTextView));
        assertEquals(episode.getSegment(), text(R.id.segmentTextView));
        assertEquals("Morning Show", text(R.id.showTextView));

        // Playing also makes the compact player visible and fully opaque, and the app records the
        // episode URL as selected.
        play();
        assertEquals(NEWEST, app.getSelectedPodcastURL());
        View compactPlayer = activity.findViewById(R.id.compactPlayerView);
        assertEquals(View.VISIBLE, compactPlayer.getVisibility());
        assertEquals(1f, compactPlayer.getAlpha(), 0);
        // The time labels are refreshed while the episode plays, so the test waits for two seconds
        // to elapse.
        idleUntil(() -> text(R.id.currentTimeTextView).equals("0:02"));
        // What remains of the 3:00 episode, rounded to the second
        assertTrue(text(R.id.durationTextView).matches("2:5[89]"));

        // While the episode plays, the same play button sends STOP.
        activity.findViewById(R.id.playButton).performClick();
        nextStartedService(PodcastService.class, STOP);

        activity.findViewById(R.id.downloadButton).performClick();
        // The progress bar shows as soon as the download starts.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.downloadProgressBar).getVisibility());
        ImageButton download = activity.findViewById(R.id.downloadButton);
        // The download button is hidden during the download and shown again when it completes,
        // this time with the downloaded icon.
        idleUntil(() -> download.getVisibility() == View.VISIBLE);
        assertEquals(R.drawable.podcast_downloaded, shadowOf(download.getDrawable()).getCreatedFromResId());

        // A download that ends after the listener has left the details
        activity.findViewById(R.id.downloadButton).performClick();
        // Leaving the details right after starting the second download checks that its completion
        // is still handled.
        activity.getOnBackPressedDispatcher().onBackPressed();
        // One download event is logged per completed download, so a count of two means the second
        // one finished after the screen was left.
        idleUntil(() -> FirebaseAnalytics.getLoggedEvents().stream().filter(e -> "download".equals(e.params.getString("action"))).count() == 2);
    }

    @Test
    public void theCompactPlayerScrubsAndJumps() {
        // Back on the details from another screen, there is still one compact player
        TestSupport.openFromDrawer(activity, "Podcasts");
        // Back returns to the details; the looper is idled so the navigation completes before the
        // container is counted.
        activity.getOnBackPressedDispatcher().onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        // The compact player container must hold exactly one child after returning, not one per
        // visit.
        assertEquals(1, ((ViewGroup) activity.findViewById(R.id.compactPlayerView)).getChildCount());
        ServiceController<PodcastService> service = play();

        SeekBar scrubber = activity.findViewById(R.id.progressSeekBar);
        SeekBar.OnSeekBarChangeListener listener = shadowOf(scrubber).getOnSeekBarChangeListener();
        // Touching the scrubber starts a STOP, which is run as start id 2 so playback pauses
        // during the drag.
        listener.onStartTrackingTouch(scrubber);
        service.withIntent(nextStartedService(PodcastService.class, STOP)).startCommand(0, 2);
        // The bar runs to 1000 here, so 500 is half of the 3:00 episode: 0.5 × 180 s = 90 s, shown
        // as 1:30 while dragging.
        scrubber.setProgress(500);
        assertEquals("1:30", text(R.id.currentTimeTextView));
        listener.onStopTrackingTouch(scrubber);
        // Releasing the scrubber saves the dragged position as a fraction of the episode for
        // NEWEST.
        assertEquals(0.5, PodcastService.getPodcastProgress(NEWEST), 0);
        service.withIntent(nextStartedService(PodcastService.class, PLAY)).startCommand(0, 3);
        // PLAY resumes from the saved half, so the position must reach about 90 s; 89000 ms allows
        // for seek precision.
        idleUntil(() -> app.isPlaying() && app.getmPlayer().getCurrentPosition() >= 89000);

        activity.findViewById(R.id.jumpForwardButton).performClick();
        // Each jump button only needs to have started its matching service action; the seek itself
        // is tested in PodcastServiceTest.
        nextStartedService(PodcastService.class, PodcastService.ACTION_PLAYER_FORWARD);
        activity.findViewById(R.id.jumpBackwardButton).performClick();
        nextStartedService(PodcastService.class, PodcastService.ACTION_PLAYER_BACKWARD);
        activity.findViewById(R.id.playPauseButton).performClick();
        nextStartedService(PodcastService.class, STOP);
    }
}

/*
 * Tests PodcastService against the shared player held by BrandedApplication.
 * playNewestMorningEpisode opens the newest episode, clicks play and runs the resulting PLAY
 * intent on a built service; when a live stream controller is passed in, it also runs the STOP the
 * click sent to StreamService. Each test then sends further intents through that same controller
 * with rising start ids and checks the player, the saved progress, the notification and the
 * broadcasts. Progress is stored per URL and read back through getPodcastProgress.
 * droppingDownload serves a truncated response from a local socket so that the download failure
 * path can be reached.
 */
package com.quarotor.branded;

import static com.quarotor.branded.TestSupport.idleUntil;
import static com.quarotor.branded.TestSupport.nextStartedService;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;

import com.google.android.exoplayer2.Player;
import com.quarotor.branded.activity.MainActivity;
import com.quarotor.branded.model.CompletionHandler;
import com.quarotor.branded.model.UserPodcast;
import com.quarotor.branded.service.PodcastService;
import com.quarotor.branded.service.StreamService;

import io.realm.Realm;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class PodcastServiceTest {
    /**
     * The newest episode is three minutes long; the progress and seek checks below rely on 180000
     * ms.
     */
    private static final String NEWEST = "http://localhost/podcasts/ep-morning-3.mp3";
    private static final String PLAY = "com.quarotor.mycountry955.ACTION_PLAYER_PLAY";
    private static final String STOP = "com.quarotor.mycountry955.ACTION_PLAYER_STOP";

    private BrandedApplication app;
    private MainActivity activity;

    @Before
    public void setUp() {
        TestSupport.reset();
        activity = TestSupport.startApp().get();
        app = BrandedApplication.getContext();
    }

    /** The newest Morning Show episode, played from its details screen; when live radio plays (live), the stop it is sent runs. */
    private ServiceController<PodcastService> playNewestMorningEpisode(ServiceController<StreamService> live) {
        TestSupport.openNewestMorningEpisode(activity);
        activity.findViewById(R.id.playButton).performClick();

        // The click only records a started service, so its intent is run here on a built
        // PodcastService as start id 1.
        ServiceController<PodcastService> service = Robolectric.buildService(PodcastService.class,
                nextStartedService(PodcastService.class, PLAY)).create().startCommand(0, 1);
        if (live != null) {
            // Starting the episode also sent StreamService a STOP; it is run on the live
            // controller so the stream actually stops before the episode takes over.
            live.withIntent(nextStartedService(StreamService.class, STOP)).startCommand(0, 2);
        }
        // getmPlayer can be null until the service builds its player, hence the null check before
        // reading its state.
        idleUntil(() -> app.getmPlayer() != null && app.getmPlayer().getPlaybackState() == Player.STATE_READY);
        return service;
    }

    /** A server of one episode whose connections drop after the first kilobyte, as a lost network does; its URL. */
    private static String droppingDownload() throws IOException {
        // Port 0 lets the system choose a free port; the URL returned below uses whatever port was
        // chosen.
        ServerSocket server = new ServerSocket(0);
        Thread serving = new Thread(() -> {
            while (true) {
                try (Socket socket = server.accept()) {
                    // The request is read once and ignored, since every connection gets the same
                    // reply.
                    socket.getInputStream().read(new byte[4096]);
                    OutputStream out = socket.getOutputStream();
                    // The header promises 1000000 bytes, but only 1024 follow, so the client sees
                    // a body far shorter than announced.
                    out.write("HTTP/1.1 200 OK\r\nContent-Length: 1000000\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                    out.write(new byte[1024]);
                    out.flush();
                    // The pause gives the client time to read the first kilobyte before the
                    // connection is cut.
                    Thread.sleep(300);
                    // Linger on with a zero timeout makes the close send a reset instead of a
                    // normal close, so the client sees an abrupt drop rather than a clean end of
                    // stream.
                    socket.setSoLinger(true, 0);
                } catch (Exception e) {
                    // Any exception, including one from accept, ends the serving thread.
                    return;
                }
            }
        });
        // As a daemon, the endless accept loop does not keep the test JVM alive.
        serving.setDaemon(true);
        serving.start();
        return "http://localhost:" + server.getLocalPort() + "/podcasts/ep-dropped.mp3";
    }

    private double savedProgress() {
        return PodcastService.getPodcastProgress(NEWEST);
    }

    @Test
    public void playsTheChosenEpisodeSavesProgressAndPauses() throws Exception {
        // The live stream plays past one second first, so the position check below shows the
        // episode did not inherit the stream's position.
        ServiceController<StreamService> live = TestSupport.runInterstitialAndStream();
        idleUntil(() -> app.getmPlayer().getCurrentPosition() > 1000);
        ServiceController<PodcastService> service = playNewestMorningEpisode(live);
        // An episode never played starts at 0:00, whatever the live stream's position was
        assertTrue(app.getmPlayer().getCurrentPosition() < 1000);

        assertEquals(NEWEST, app.getmPlayer().getCurrentMediaItem().localConfiguration.uri.toString());
        assertTrue(app.isPlaying() && app.isPodcastPlaying());
        Notification notification = shadowOf(service.get()).getLastForegroundNotification();
        assertEquals("Coffee & Country: Holiday Road Trips", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        // A duration above 170000 ms means the broadcast came after the 180000 ms episode's length
        // was known, not before.
        idleUntil(() -> shadowOf(app).getBroadcastIntents().stream().anyMatch(i -> StreamService.BROADCAST_PLAYER_PROGRESS.equals(i.getAction())
                && i.getDoubleExtra("duration", 0) > 170000));
        // Three more seconds let further progress broadcasts arrive and the progress be saved.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        List<Intent> broadcasts = shadowOf(app).getBroadcastIntents();
        Intent progress = broadcasts.stream().filter(i -> StreamService.BROADCAST_PLAYER_PROGRESS.equals(i.getAction()))
                .reduce((first, second) -> second).get();
        assertTrue(progress.getDoubleExtra("progress", 0) > 0);
        // The saved progress must match the last broadcast exactly, within rounding.
        assertEquals(progress.getDoubleExtra("progress", 0), savedProgress(), 1e-9);

        // The notification's pause button goes through NotificationPodcastPlayerBroadcastReceiver
        notification.actions[0].actionIntent.send(app, 0, null);
        shadowOf(Looper.getMainLooper()).idle();
        // The pause action starts a STOP, which is run on the service as start id 2.
        service.withIntent(nextStartedService(PodcastService.class, STOP)).startCommand(0, 2);
        assertFalse(app.isPlaying() || app.isPodcastPlaying());
        notification = shadowOf(service.get()).getLastForegroundNotification();
        // Once paused, the notification is rebuilt and its first action now plays, so sending it
        // starts PLAY.
        notification.actions[0].actionIntent.send(app, 0, null);
        shadowOf(Looper.getMainLooper()).idle();
        nextStartedService(PodcastService.class, PLAY);
    }

    @Test
    public void resumesFromTheSavedProgressAndJumpsThirtySeconds() {
        // A saved record with progressTime 0.5 is stored before playing, so playback should resume
        // at 0.5 × 180 s = 90 s.
        Realm realm = Realm.getDefaultInstance();
        realm.beginTransaction();
        UserPodcast saved = realm.createObject(UserPodcast.class);
        saved.setPodcastURL(NEWEST);
        saved.setProgressTime(0.5);
        realm.commitTransaction();
        realm.close();

        ServiceController<PodcastService> service = playNewestMorningEpisode(null);
        // 89000 rather than 90000 leaves room for seek precision.
        idleUntil(() -> app.getmPlayer().getCurrentPosition() >= 89000);
        long position = app.getmPlayer().getCurrentPosition();

        service.withIntent(new Intent(PodcastService.ACTION_PLAYER_FORWARD)).startCommand(0, 2);
        // Forward moves the position by 30000 ms; 500 ms of tolerance covers playback time between
        // the calls.
        assertEquals(position + 30000, app.getmPlayer().getCurrentPosition(), 500);
        service.withIntent(new Intent(PodcastService.ACTION_PLAYER_BACKWARD)).startCommand(0, 3);
        // Two backward steps undo the forward jump and go 30 s further back.
        service.withIntent(new Intent(PodcastService.ACTION_PLAYER_BACKWARD)).startCommand(0, 4);
        assertEquals(position - 30000, app.getmPlayer().getCurrentPosition(), 500);
        // Progress is saved as a fraction of 180000 ms; from a position of 90000 it would be 60000
        // / 180000 ≈ 0.333.
        assertEquals((position - 30000) / 180000.0, savedProgress(), 0.01);

        // Unplugged headphones pause the episode, through the podcast's own service
        shadowOf(app).clearStartedServices();
        app.sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        shadowOf(Looper.getMainLooper()).idle();
        nextStartedService(PodcastService.class, STOP);
    }

    @Test
    public void theNextEpisodePlaysWhenOneEnds() {
        ServiceController<PodcastService> service = playNewestMorningEpisode(null);

        // The player callback is called directly with STATE_ENDED instead of playing the episode
        // to its end.
        service.get().onPlayerStateChanged(true, Player.STATE_ENDED);

        // ep-morning-2 is the episode that follows ep-morning-3 when one ends.
        String next = "http://localhost/podcasts/ep-morning-2.mp3";
        assertEquals(next, app.getSelectedPodcastURL());
        // The selected URL changes at once, but the player loads the next item later, so the test
        // polls for it.
        idleUntil(() -> app.getmPlayer().getCurrentMediaItem().localConfiguration.uri.toString().equals(next));
    }

    @Test
    public void listenLiveAfterAPausedPodcastPlaysTheLiveStream() {
        ServiceController<PodcastService> podcast = playNewestMorningEpisode(null);
        // The episode is paused with STOP as start id 2 before live radio is asked to play.
        podcast.withIntent(new Intent(STOP)).startCommand(0, 2);

        Robolectric.buildService(StreamService.class, new Intent(StreamService.ACTION_PLAYER_PLAY)).create().startCommand(0, 1);
        // The test waits until the player's item is no longer the episode's URL, so the URL
        // checked next is the stream's own.
        idleUntil(() -> app.getmPlayer() != null && app.getmPlayer().getCurrentMediaItem() != null
                && !app.getmPlayer().getCurrentMediaItem().localConfiguration.uri.toString().equals(NEWEST));
        assertEquals("http://localhost/live/station-aac-hlsc3.m3u8?source=TS-brandedApp",
                app.getmPlayer().getCurrentMediaItem().localConfiguration.uri.toString());
    }

    @Test
    public void downloadingAnEpisodeWritesItsFileAndRecordsIt() throws Exception {
        playNewestMorningEpisode(null);
        // A one-element array lets the anonymous handler set a flag that the polling lambda can
        // read.
        boolean[] done = new boolean[1];

        PodcastService.downloadPodcast(NEWEST, new CompletionHandler() {
            @Override
            public void onSuccess() {
                done[0] = true;
            }

            @Override
            public void onFailure() {
            }
        });
        idleUntil(() -> done[0]);

        // A completed download is recorded as downloaded for its URL.
        assertTrue(PodcastService.isPodcastDownloaded(NEWEST));
        File file = new File(app.getExternalFilesDir(null) + "ep-morning-3.mp3");
        // 700000 bytes is a lower bound on the downloaded episode's size.
        assertTrue(file.length() > 700000);

        // A download whose connection drops fails
        boolean[] failed = new boolean[1];
        // This server's connections drop after the first kilobyte, so only onFailure should be
        // called.
        PodcastService.downloadPodcast(droppingDownload(), new CompletionHandler() {
            @Override
            public void onSuccess() {
            }

            @Override
            public void onFailure() {
                failed[0] = true;
            }
        });
        idleUntil(() -> failed[0]);
    }
}

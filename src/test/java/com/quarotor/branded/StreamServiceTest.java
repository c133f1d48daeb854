/*
 * Tests StreamService, which plays the live stream on the shared player and shows what is on air
 * in its foreground notification. Each test builds the service from a PLAY intent and then drives
 * it directly: onMetadata gets hand-built ID3 frames, onAudioFocusChange gets focus events, and
 * later intents go through the same controller. Button presses, noisy audio and focus loss only
 * start STOP or PLAY intents. The tests run those intents on the controller only when they need
 * the service's reply, so the service keeps playing until then. The checks read the notification
 * text, the broadcast intents and the static fields StreamService sets.
 */
package com.quarotor.branded;

import static com.quarotor.branded.TestSupport.idleUntil;
import static com.quarotor.branded.TestSupport.nextStartedService;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;

import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.metadata.Metadata;
import com.google.android.exoplayer2.metadata.id3.PrivFrame;
import com.google.android.exoplayer2.metadata.id3.TextInformationFrame;
import com.quarotor.branded.model.OnAir;
import com.quarotor.branded.service.StreamService;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class StreamServiceTest {
    private BrandedApplication app;

    @Before
    public void setUp() {
        TestSupport.reset();
        TestSupport.startApp();
        app = BrandedApplication.getContext();
    }

    /**
     * Playing alone is not enough; at least one stored OnAir row must exist before the
     * notification text depends on it.
     */
    private ServiceController<StreamService> playLive() {
        ServiceController<StreamService> service = Robolectric.buildService(StreamService.class,
                new Intent(StreamService.ACTION_PLAYER_PLAY)).create().startCommand(0, 1);
        idleUntil(() -> app.isPlaying() && TestSupport.count(OnAir.class) > 0);
        return service;
    }

    private String notificationText(ServiceController<StreamService> service) {
        // Reads the text of the last foreground notification, the line the metadata tests change.
        return shadowOf(service.get()).getLastForegroundNotification().extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }

    @Test
    public void playsTheLiveStreamFromTheSettingsWithTheOnAirShowAndStops() {
        ServiceController<StreamService> service = Robolectric.buildService(StreamService.class,
                new Intent(StreamService.ACTION_PLAYER_PLAY)).create().startCommand(0, 1);

        idleUntil(() -> app.getmPlayer() != null && app.getmPlayer().getPlaybackState() == Player.STATE_READY
                && TestSupport.count(OnAir.class) > 0);
        assertTrue(app.isPlaying());
        // The stream URL comes from the settings the app loaded at startup, including its source
        // query parameter.
        assertEquals("http://localhost/live/station-aac-hlsc3.m3u8?source=TS-brandedApp",
                app.getmPlayer().getCurrentMediaItem().localConfiguration.uri.toString());

        // The stream's own ID3 frames name what plays; where none name a song, the on-air show does
        idleUntil(() -> !StreamService.trackName.isEmpty());
        // An empty Metadata carries no frames, so no song is named and the notification falls back
        // to the on-air show.
        service.get().onMetadata(new Metadata());
        Notification notification = shadowOf(service.get()).getLastForegroundNotification();
        assertEquals("My Country 95.5", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("On Air: Midday with Jess & Cole", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // The service broadcasts its player state, and one such broadcast must carry STATE_READY.
        assertTrue(shadowOf(app).getBroadcastIntents().stream().anyMatch(i -> StreamService.BROADCAST_PLAYER_STATE.equals(i.getAction())
                && i.getIntExtra("state", 0) == Player.STATE_READY));

        service.withIntent(new Intent(StreamService.ACTION_PLAYER_STOP)).startCommand(0, 2);
        // STOP releases the player rather than pausing it, so the application's player becomes
        // null.
        assertNull(app.getmPlayer());
        assertFalse(app.isPlaying());
    }

    @Test
    public void unpluggedHeadphonesFocusLossAndTheNotificationButtonsStopAndPlay() throws Exception {
        ServiceController<StreamService> service = playLive();

        app.sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        shadowOf(Looper.getMainLooper()).idle();
        // Unplugged headphones only start a STOP here; it is not run, so the service keeps
        // playing.
        nextStartedService(StreamService.class, StreamService.ACTION_PLAYER_STOP);

        service.get().onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        // Losing audio focus also starts a STOP, which is checked but not run.
        nextStartedService(StreamService.class, StreamService.ACTION_PLAYER_STOP);

        Notification notification = shadowOf(service.get()).getLastForegroundNotification();
        notification.actions[0].actionIntent.send(app, 0, null);
        shadowOf(Looper.getMainLooper()).idle();
        // Only this STOP, from the notification's first action, is run on the service, so playback
        // ends here.
        service.withIntent(nextStartedService(StreamService.class, StreamService.ACTION_PLAYER_STOP)).startCommand(0, 2);
        assertFalse(app.isPlaying());

        notification = shadowOf(service.get()).getLastForegroundNotification();
        // After stopping, the notification is rebuilt and its first action now plays.
        notification.actions[0].actionIntent.send(app, 0, null);
        shadowOf(Looper.getMainLooper()).idle();
        service.withIntent(nextStartedService(StreamService.class, StreamService.ACTION_PLAYER_PLAY)).startCommand(0, 3);
        idleUntil(() -> app.isPlaying());
    }

    @Test
    public void nowPlayingFramesUpdateTheNotificationAndBreaksShowTheirLabel() {
        ServiceController<StreamService> service = playLive();

        // TPE1 carries the artist and TIT2 the title; the service takes both from one Metadata.
        service.get().onMetadata(new Metadata(new TextInformationFrame("TPE1", null, Arrays.asList("Luke Combs")),
                new TextInformationFrame("TIT2", null, Arrays.asList("Fast Car"))));
        // reduce keeps the last meta broadcast, the one sent for these frames.
        Intent meta = shadowOf(app).getBroadcastIntents().stream().filter(i -> StreamService.BROADCAST_PLAYER_META.equals(i.getAction()))
                .reduce((first, second) -> second).get();
        assertEquals("Fast Car", meta.getStringExtra("trackName"));
        assertEquals("Luke Combs", meta.getStringExtra("artistName"));
        // The notification joins artist and title with " - ".
        assertEquals("Luke Combs - Fast Car", notificationText(service));

        // A PrivFrame whose JSON has in_break set marks an ad break; its companion_url is stored
        // in the static companionAdURL.
        PrivFrame inBreak = new PrivFrame("com.station.ads", "{\"in_break\":true,\"companion_url\":\"http://localhost/ad\"}".getBytes(StandardCharsets.UTF_8));
        service.get().onMetadata(new Metadata(inBreak));
        assertEquals("Commercial Break", notificationText(service));
        assertEquals("http://localhost/ad", StreamService.companionAdURL);

        // With ads hidden the break shows the site's adFreeFillLabel setting
        app.setAdsHidden(true);
        // A song frame comes first, so the break label below has to replace a song title in the
        // notification.
        service.get().onMetadata(new Metadata(new TextInformationFrame("TIT2", null, Arrays.asList("Fancy Like"))));
        service.get().onMetadata(new Metadata(inBreak));
        assertEquals("Ad-Free Music Break", notificationText(service));
    }
}

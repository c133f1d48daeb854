package com.quarotor.branded;

import static com.quarotor.branded.TestSupport.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;

import com.google.android.exoplayer2.Player;
import com.quarotor.branded.model.OnAir;
import com.quarotor.branded.service.StreamService;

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

    @Test
    public void playsTheLiveStreamFromTheSettingsWithTheOnAirShowAndStops() {
        ServiceController<StreamService> service = Robolectric.buildService(StreamService.class,
                new Intent(StreamService.ACTION_PLAYER_PLAY)).create().startCommand(0, 1);

        idleUntil(() -> app.getmPlayer() != null && app.getmPlayer().getPlaybackState() == Player.STATE_READY
                && TestSupport.count(OnAir.class) > 0);
        assertTrue(app.isPlaying());
        assertEquals("http://localhost/live/station-aac-hlsc3.m3u8?source=TS-brandedApp",
                app.getmPlayer().getCurrentMediaItem().localConfiguration.uri.toString());

        Notification notification = shadowOf(service.get()).getLastForegroundNotification();
        assertEquals("My Country 95.5", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("On Air: Midday with Jess & Cole", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertTrue(shadowOf(app).getBroadcastIntents().stream().anyMatch(i -> StreamService.BROADCAST_PLAYER_STATE.equals(i.getAction())
                && i.getIntExtra("state", 0) == Player.STATE_READY));

        service.withIntent(new Intent(StreamService.ACTION_PLAYER_STOP)).startCommand(0, 2);
        assertNull(app.getmPlayer());
        assertFalse(app.isPlaying());
    }
}

/*
 * Drives the car-media service under Robolectric as a car head unit would. It builds the service
 * and reads its private session callback by reflection. Each test then walks the browse tree and
 * sends play and media-button commands straight to that callback. Results are checked through the
 * start intents the callback queues for PodcastService or StreamService, and through the podcast
 * URL the application records.
 */
package com.quarotor.branded;

import static com.quarotor.branded.TestSupport.idleUntil;
import static com.quarotor.branded.TestSupport.nextStartedService;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.media.MediaBrowserCompat.MediaItem;
import android.support.v4.media.session.MediaSessionCompat;
import android.view.KeyEvent;

import androidx.media.SentResult;

import com.quarotor.branded.model.Podcast;
import com.quarotor.branded.model.PodcastPlaylist;
import com.quarotor.branded.service.AndroidAutoService;
import com.quarotor.branded.service.PodcastService;
import com.quarotor.branded.service.StreamService;

import java.lang.reflect.Field;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AndroidAutoServiceTest {
    private AndroidAutoService service;
    /**
     * The media session's callback, read from a private field in setUp, so the tests can call its
     * command methods directly.
     */
    private MediaSessionCompat.Callback session;

    @Before
    public void setUp() throws Exception {
        TestSupport.reset();
        TestSupport.startApp();
        // Blocks until the startup load has stored six podcasts and two playlists, because the
        // browse assertions below depend on that seeded data.
        idleUntil(() -> TestSupport.count(Podcast.class) == 6 && TestSupport.count(PodcastPlaylist.class) == 2);
        service = Robolectric.buildService(AndroidAutoService.class).create().get();
        // What the media session hands Android Auto's and the media buttons' commands to
        Field callback = AndroidAutoService.class.getDeclaredField("mMediaSessionCallback");
        // The field is private, so it must be made accessible before get is called on it.
        callback.setAccessible(true);
        session = (MediaSessionCompat.Callback) callback.get(service);
    }

    /**
     * Builds a media-button intent that carries a key-down event for the given key code in
     * EXTRA_KEY_EVENT.
     */
    private static Intent mediaButton(int keyCode) {
        return new Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
    }

    /**
     * onLoadChildren may answer after it returns, so the main looper is idled until the result
     * holds the list the service sent.
     */
    private List<MediaItem> children(String parentId) {
        SentResult<List<MediaItem>> result = new SentResult<>();
        service.onLoadChildren(parentId, result);
        idleUntil(() -> result.sent != null);
        return result.sent;
    }

    @Test
    public void browseTreeListsPodcastsAndListenLiveThenPlaylistsThenEpisodes() {
        // Asks for the root under the Android Auto package name, with no hints, and keeps its id
        // as the browse starting point.
        String root = service.onGetRoot("com.google.android.projection.gearhead", 0, null).getRootId();

        List<MediaItem> top = children(root);
        assertEquals("Podcasts", top.get(0).getDescription().getTitle());
        assertTrue(top.get(0).isBrowsable());
        assertEquals("Listen Live", top.get(1).getDescription().getTitle());
        assertTrue(top.get(1).isPlayable());

        List<MediaItem> playlists = children(top.get(0).getMediaId());
        assertEquals("Backstage Pass", playlists.get(0).getDescription().getTitle());
        assertEquals("pl-morning", playlists.get(1).getMediaId());

        List<MediaItem> episodes = children("pl-morning");
        assertEquals(3, episodes.size());
        assertEquals("Coffee & Country: Holiday Road Trips", episodes.get(0).getDescription().getTitle());
        assertTrue(episodes.get(0).isPlayable());

        // Playing an episode by its media id should queue a remote-play start of PodcastService
        // and select that episode's file.
        session.onPlayFromMediaId(episodes.get(0).getMediaId(), null);
        shadowOf(Looper.getMainLooper()).idle();
        nextStartedService(PodcastService.class, PodcastService.ACTION_PLAYER_PLAY_REMOTE);
        assertEquals("http://localhost/podcasts/ep-morning-3.mp3", BrandedApplication.getContext().getSelectedPodcastURL());
    }

    @Test
    public void listenLiveAndTheMediaButtonsStartAndStopTheStream() {
        // Here the root id is passed as a literal, and the second top-level item is the Listen
        // Live entry.
        session.onPlayFromMediaId(children("rootMediaId").get(1).getMediaId(), null);
        shadowOf(Looper.getMainLooper()).idle();
        // Builds the stream service from the play intent the callback queued and runs it as flags
        // 0, start id 1, so the player really starts and isPlaying can turn true.
        Robolectric.buildService(StreamService.class, nextStartedService(StreamService.class, StreamService.ACTION_PLAYER_PLAY))
                .create().startCommand(0, 1);
        idleUntil(() -> BrandedApplication.getContext().isPlaying());

        // While the stream plays, a play/pause key is expected to queue a stop; a plain play key
        // then queues a new play.
        session.onMediaButtonEvent(mediaButton(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE));
        shadowOf(Looper.getMainLooper()).idle();
        nextStartedService(StreamService.class, StreamService.ACTION_PLAYER_STOP);

        session.onMediaButtonEvent(mediaButton(KeyEvent.KEYCODE_MEDIA_PLAY));
        shadowOf(Looper.getMainLooper()).idle();
        nextStartedService(StreamService.class, StreamService.ACTION_PLAYER_PLAY);
    }
}

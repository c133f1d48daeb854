/*
 * Tests the live-stream screen that opens when the app starts. Each test works the screen's
 * buttons or the app's deep links, then checks the result through Robolectric shadows. These
 * include intents queued for activities and services, dialogs shown, WebView loads, and values
 * held by BrandedApplication. Usually the stream service is run from the intent the screen queued,
 * so the real player moves the app into or out of a playing state. One test builds the service
 * alone and feeds it ID3 metadata frames. Effects on the server side are checked by reading JSON
 * from the local site before and after.
 */
package com.quarotor.branded;

import static com.quarotor.branded.TestSupport.idleUntil;
import static com.quarotor.branded.TestSupport.nextStartedService;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.Settings;
import android.view.View;
import android.webkit.WebView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.metadata.Metadata;
import com.google.android.exoplayer2.metadata.id3.PrivFrame;
import com.google.android.exoplayer2.metadata.id3.TextInformationFrame;
import com.google.android.gms.ads.admanager.AdManagerAdView;
import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaMetadata;
import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.CastSession;
import com.google.android.gms.cast.framework.SessionManager;
import com.quarotor.branded.activity.AdFreeActivity;
import com.quarotor.branded.activity.MainActivity;
import com.quarotor.branded.activity.PreRollVideoActivity;
import com.quarotor.branded.helper.Utility;
import com.quarotor.branded.model.OnAir;
import com.quarotor.branded.model.Setting;
import com.quarotor.branded.service.StreamService;

import io.realm.Realm;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ListenLiveFragmentTest {
    private BrandedApplication app;
    private MainActivity activity;

    @Before
    public void setUp() {
        TestSupport.reset();
        activity = TestSupport.startApp().get();
        app = BrandedApplication.getContext();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Drains the queue of started activities until one targets the class, and returns null once
     * the queue is empty. Intents for other activities ahead of it are consumed, so later reads no
     * longer see them.
     */
    private Intent nextStartedActivity(Class<?> activityClass) {
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedActivity()) != null) {
            if (intent.getComponent() != null && intent.getComponent().getClassName().equals(activityClass.getName())) {
                return intent;
            }
        }
        return null;
    }

    @Test
    public void theFirstStartPlaysAfterTheInterstitialAndPlayPauseTogglesTheStream() {
        ServiceController<StreamService> service = TestSupport.runInterstitialAndStream();
        // Waits for the player to reach the ready state and for on-air data to be stored before
        // touching the buttons.
        idleUntil(() -> app.getmPlayer().getPlaybackState() == Player.STATE_READY && TestSupport.count(OnAir.class) > 0);

        // The Buffering... dialog came with the buffering state and went with the ready one
        Dialog buffering = ShadowDialog.getShownDialogs().stream().filter(d -> d instanceof ProgressDialog).findFirst().get();
        // The shown-dialogs list keeps dialogs after they are dismissed, which is how the
        // ProgressDialog can be found here and then seen as no longer showing. The get() fails if
        // no ProgressDialog was ever shown.
        assertFalse(buffering.isShowing());

        activity.findViewById(R.id.playPauseButton).performClick();
        // The stop intent the click queued is delivered to the same service as start id 2, so the
        // player actually stops.
        service.withIntent(nextStartedService(StreamService.class, StreamService.ACTION_PLAYER_STOP)).startCommand(0, 2);
        assertFalse(app.isPlaying());
        // Once stopped, the labels switch to On Air and the current show's title.
        assertEquals("On Air", text(R.id.artistTextView));
        assertEquals("Midday with Jess & Cole", text(R.id.trackTextView));

        activity.findViewById(R.id.playPauseButton).performClick();
        nextStartedService(StreamService.class, StreamService.ACTION_PLAYER_PLAY);
    }

    @Test
    public void aPreRollVideoPlaysFirstReportsItselfAndStartsTheStream() throws Exception {
        JSONObject settings = siteJson("/app-settings/");
        // The site's own settings, with a pre-roll video and its two report URLs added, are served
        // back for the next start.
        settings.getJSONObject("preRoll").put("video", "http://localhost/preroll/video.mp4")
                .put("impression", "http://localhost/preroll/impression")
                .put("confirmationURL", "http://localhost/preroll/confirmation");
        TestSupport.serveSettings(settings.toString());
        // Tracking counts taken before the pre-roll runs, to compare against afterwards.
        JSONObject before = siteJson("/preroll/tracking");

        // The next start of the app, now that the site's settings carry a pre-roll: Listen Live waits for them
        MainActivity next = Robolectric.buildActivity(MainActivity.class).setup().get();
        idleUntil(() -> TestSupport.screen(next) != null);
        Intent video = nextStartedActivity(PreRollVideoActivity.class);
        assertNotNull(video);
        PreRollVideoActivity preRollActivity = Robolectric.buildActivity(PreRollVideoActivity.class, video).setup().get();
        VideoView videoView = preRollActivity.findViewById(R.id.videoView);
        // Robolectric plays no video, so the prepared and completion listeners are called directly
        // to stand in for a full playback.
        shadowOf(videoView).getOnPreparedListener().onPrepared(null);
        shadowOf(videoView).getOnCompletionListener().onCompletion(null);

        // On completion, the pre-roll activity finishes, marks itself as shown and queues the
        // stream's play intent.
        assertTrue(preRollActivity.isFinishing());
        assertTrue(app.isPreRollVideoShown());
        nextStartedService(StreamService.class, StreamService.ACTION_PLAYER_PLAY);
        // Each report should add exactly one to its count. They may land after the activity
        // finishes, so the counts are polled.
        idleUntil(() -> {
            JSONObject after = siteJson("/preroll/tracking");
            return after.optInt("impression") == before.optInt("impression") + 1
                    && after.optInt("confirmation") == before.optInt("confirmation") + 1;
        });
    }

    @Test
    public void listenLiveOpensWhenTheSettingsCannotBeDownloaded() {
        // The settings body becomes the JSON literal null, which is not an object, yet the next
        // start must still reach Listen Live.
        TestSupport.serveSettings("null");
        MainActivity next = Robolectric.buildActivity(MainActivity.class).setup().get();
        idleUntil(() -> TestSupport.screen(next) instanceof ListenLiveFragment);
    }

    /**
     * Turns any failure, including a body that is not a JSON object, into an AssertionError, so
     * that lambdas can call it without handling checked exceptions.
     */
    private static JSONObject siteJson(String path) {
        try (InputStream in = new URL("http://localhost" + path).openStream()) {
            return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void nowPlayingAndACommercialBreakWithItsCompanionShowOnTheScreen() {
        // The service alone, so that only these frames reach it
        ServiceController<StreamService> service = Robolectric.buildService(StreamService.class).create();

        // ID3 TPE1 carries the artist and TIT2 the title. The artist is shown upper-cased and the
        // title as given.
        service.get().onMetadata(new Metadata(new TextInformationFrame("TPE1", null, Arrays.asList("Luke Combs")),
                new TextInformationFrame("TIT2", null, Arrays.asList("Fast Car"))));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("LUKE COMBS", text(R.id.artistTextView));
        assertEquals("Fast Car", text(R.id.trackTextView));

        // A private frame whose payload is JSON flagging a commercial break and naming a companion
        // ad page.
        PrivFrame inBreak = new PrivFrame("com.station.adbreak",
                "{\"in_break\":true,\"companion_url\":\"http://localhost/ads/companion.html\"}".getBytes(StandardCharsets.UTF_8));
        service.get().onMetadata(new Metadata(inBreak));
        shadowOf(Looper.getMainLooper()).idle();

        // During the break, the track line reads Commercial Break, the companion WebView replaces
        // the station image, and it has loaded a page.
        assertEquals("Commercial Break", text(R.id.trackTextView));
        WebView companion = activity.findViewById(R.id.companionAdWebView);
        assertEquals(View.VISIBLE, companion.getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.stationImageView).getVisibility());
        assertTrue(shadowOf(companion).getLastLoadedUrl() != null);

        // A companion link that no installed app opens is passed over
        shadowOf(app).checkActivities(true);
        assertTrue(shadowOf(companion).getWebViewClient().shouldOverrideUrlLoading(companion, "spotify:playlist:road-trip"));
    }

    @Test
    public void theScreensButtonsShareCallOpenSitePagesTheDrawerAndFullScreen() {
        ServiceController<StreamService> service = TestSupport.runInterstitialAndStream();
        idleUntil(() -> TestSupport.count(OnAir.class) > 0);
        activity.findViewById(R.id.playPauseButton).performClick();
        // The stream is stopped first, so the buttons below are tested while nothing plays.
        service.withIntent(nextStartedService(StreamService.class, StreamService.ACTION_PLAYER_STOP)).startCommand(0, 2);

        SeekBar volume = activity.findViewById(R.id.seekBar);
        // The bar's progress maps one-to-one onto the music stream volume: progress 3 gives volume
        // 3.
        volume.setProgress(3);
        assertEquals(3, app.getSystemService(AudioManager.class).getStreamVolume(AudioManager.STREAM_MUSIC));

        activity.findViewById(R.id.shareButton).performClick();
        // Share goes through a chooser, so the share text sits in the EXTRA_INTENT of the started
        // intent.
        Intent share = shadowOf(app).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Listening to the My Country 95.5 app! " + app.getString(R.string.app_store_url),
                share.getStringExtra(Intent.EXTRA_TEXT));

        activity.findViewById(R.id.callButton).performClick();
        Intent dial = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:555-0100", dial.getDataString());

        activity.findViewById(R.id.menuButton).performClick();
        DrawerLayout drawer = activity.mNavigationDrawerFragment.mDrawerLayout;
        idleUntil(() -> {
            drawer.computeScroll(); // the frames of the drawer's slide
            return drawer.isDrawerOpen(GravityCompat.START);
        });
        // Closed without animation so that later clicks are not covered by the drawer.
        drawer.closeDrawer(GravityCompat.START, false);

        // Tapping the station image toggles full screen. The action bar starts hidden, the first
        // tap shows it and hides the menu button, and the second hides it again.
        assertFalse(activity.getSupportActionBar().isShowing());
        activity.findViewById(R.id.stationImageView).performClick();
        assertTrue(activity.getSupportActionBar().isShowing());
        assertEquals(View.GONE, activity.findViewById(R.id.menuButton).getVisibility());
        activity.findViewById(R.id.stationImageView).performClick();
        assertFalse(activity.getSupportActionBar().isShowing());

        // The chat button opens a site page in a WebView screen.
        activity.findViewById(R.id.chatButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("http://localhost/chat", shadowOf((WebView) activity.findViewById(R.id.webView)).getLastLoadedUrl());
    }

    @Test
    public void recentlyPlayedAndReportAnIssueOpenTheirSitePages() {
        activity.findViewById(R.id.recentlyPlayedButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("http://localhost/recentlyplayed", shadowOf((WebView) activity.findViewById(R.id.webView)).getLastLoadedUrl());

        activity.findViewById(R.id.imageButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Listen Live opened again: the one left behind no longer follows the volume
        assertEquals(1, shadowOf(app.getContentResolver()).getContentObservers(Settings.System.CONTENT_URI).size());
        activity.findViewById(R.id.reportIssueButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("http://localhost/feedback", shadowOf((WebView) activity.findViewById(R.id.webView)).getLastLoadedUrl());
    }

    @Test
    public void theAdFreeButtonOffersTheUpgradeThenManagesTheSubscription() {
        // The upgrade screen is opened as user-initiated, tagged with the listenlive location.
        activity.findViewById(R.id.adFreeButton).performClick();
        Intent upgrade = nextStartedActivity(AdFreeActivity.class);
        assertTrue(upgrade.getBooleanExtra("userInitiated", false));
        assertEquals("listenlive", upgrade.getStringExtra("locationId"));

        app.setAdsHidden(true);
        // Reopening Listen Live with ads hidden turns the button into Manage Subscription, which
        // opens the Play Store account page.
        Utility.deepLink("app://listenlive", null, activity, null);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Manage Subscription", text(R.id.adFreeButton));
        activity.findViewById(R.id.adFreeButton).performClick();
        assertTrue(shadowOf(app).getNextStartedActivity().getDataString().startsWith("https://play.google.com/store/account"));
    }

    @Test
    public void theBatterySaverPromptShowsOnceAndTheBannerRefreshesOnItsTimer() {
        // Power save mode is on and the Listen Live ad refresh setting is changed in Realm before
        // the screen is reopened, so the new screen reads both.
        shadowOf(app.getSystemService(PowerManager.class)).setIsPowerSaveMode(true);
        Realm realm = Realm.getDefaultInstance();
        realm.beginTransaction();
        realm.where(Setting.class).equalTo("settingName", "adRefreshFrequencyListenLive").findFirst().setSettingValue("100");
        realm.commitTransaction();
        realm.close();
        // Marked as shown before the screen reopens below.
        app.setPreRollVideoShown(true);

        Utility.deepLink("app://listenlive", null, activity, null);
        shadowOf(Looper.getMainLooper()).idle();
        Dialog prompt = ShadowDialog.getLatestDialog();
        assertTrue(prompt.isShowing());
        assertEquals(app.getString(R.string.listen_live_battery_saver), ((TextView) prompt.findViewById(android.R.id.message)).getText().toString());
        prompt.dismiss();

        AdManagerAdView banner = (AdManagerAdView) ((android.view.ViewGroup) activity.findViewById(R.id.adView)).getChildAt(0);
        // At least three banner loads while idling show the refresh timer firing. The unit id is
        // the listenlive slot.
        idleUntil(() -> banner.getLoadCountForTest() >= 3);
        assertEquals("/6663/brandedApp/listenlive", banner.getAdUnitId());

        Utility.deepLink("app://listenlive", null, activity, null);
        shadowOf(Looper.getMainLooper()).idle();
        // Reopening again shows no new dialog; the latest is still the dismissed prompt.
        assertEquals(prompt, ShadowDialog.getLatestDialog());
    }

    @Test
    public void chromecastPlaysTheFirstStreamOfThePlaylistOnTheDevice() {
        ServiceController<StreamService> service = TestSupport.runInterstitialAndStream();

        CastSession session = CastContext.getSharedInstance(activity).getSessionManager().startSessionForTest("Living Room TV");
        // Starting a cast session queues a stop of the local stream. Delivering it leaves the app
        // not playing while the device is sent the media.
        service.withIntent(nextStartedService(StreamService.class, StreamService.ACTION_PLAYER_STOP)).startCommand(0, 2);
        assertFalse(app.isPlaying());
        idleUntil(() -> session.getRemoteMediaClient().getMediaInfo() != null);
        MediaInfo media = session.getRemoteMediaClient().getMediaInfo();
        // The device gets the live HLS AAC stream, typed as live audio/aac, and titled with the
        // station name.
        assertEquals("http://localhost/live/station-aac-hlsc3.m3u8?source=TS-brandedApp", media.getContentId());
        assertEquals(MediaInfo.STREAM_TYPE_LIVE, media.getStreamType());
        assertEquals("audio/aac", media.getContentType());
        assertEquals("My Country 95.5", media.getMetadata().getString(MediaMetadata.KEY_TITLE));

        idleUntil(() -> text(R.id.artistTextView).equals("Casting to Living Room TV"));
        assertEquals(View.GONE, activity.findViewById(R.id.seekBar).getVisibility());
        SeekBar castVolume = activity.findViewById(R.id.chromecastSeekBar);
        assertEquals(View.VISIBLE, castVolume.getVisibility());
        // The cast bar's progress is read as a percentage of full volume: 40 gives 0.4.
        castVolume.setProgress(40);
        assertEquals(0.4, session.getVolume(), 0.001);

        // A session that ends before its playlist arrives leaves the phone's controls
        SessionManager sessions = CastContext.getSharedInstance(activity).getSessionManager();
        sessions.startSessionForTest("Kitchen Speaker");
        sessions.endSessionForTest();
        TestSupport.pause();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.seekBar).getVisibility());
    }

    @Test
    public void theAdFreePromoOpensWhenItsTimeHasComeAndNotBefore() {
        // The started-activity queue is emptied first, so every null below reflects only this
        // test's promo calls.
        SharedPreferences prefs = app.getSharedPreferences("com.quarotor.branded", 0);
        shadowOf(app).clearNextStartedActivities();
        // A first install time of now is too recent, so no promo opens.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).firstInstallTime = System.currentTimeMillis();

        Utility.displayAdFreePromo(activity, "listenlive");
        assertNull(nextStartedActivity(AdFreeActivity.class));

        // Exactly the required number of days since install is enough. The promo opens as not
        // user-initiated, and a second call opens nothing.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).firstInstallTime =
                System.currentTimeMillis() - TimeUnit.DAYS.toMillis(AdFreeActivity.NUM_DAYS_BEFORE_SHOWING_AD_FREE_PROMO);
        Utility.displayAdFreePromo(activity, "listenlive");
        Intent promo = nextStartedActivity(AdFreeActivity.class);
        assertFalse(promo.getBooleanExtra("userInitiated", true));
        assertEquals("listenlive", promo.getStringExtra("locationId"));
        Utility.displayAdFreePromo(activity, "listenlive");
        assertNull(nextStartedActivity(AdFreeActivity.class));

        // The reminder, after enough sessions
        prefs.edit().putInt(AdFreeActivity.AD_FREE_PROMO_SESSION_COUNT_KEY, AdFreeActivity.NUM_SESSIONS_BEFORE_SHOWING_AD_FREE_PROMO_REMINDER).apply();
        // At the reminder's session count, one promo opens and the following call opens none.
        Utility.displayAdFreePromo(activity, "listenlive");
        assertTrue(nextStartedActivity(AdFreeActivity.class) != null);
        Utility.displayAdFreePromo(activity, "listenlive");
        assertNull(nextStartedActivity(AdFreeActivity.class));

        // Not while ads are hidden
        prefs.edit().clear().apply();
        app.setAdsHidden(true);
        Utility.displayAdFreePromo(activity, "listenlive");
        assertNull(nextStartedActivity(AdFreeActivity.class));
    }
}

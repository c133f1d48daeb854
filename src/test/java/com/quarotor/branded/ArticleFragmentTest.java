/*
 * Tests the article screen against the site served at localhost. A site link goes through
 * Utility.deepLink, the test waits for the resulting screen fragment, and then reads what the
 * WebView received through Robolectric's shadow: the HTML loaded with a base URL, the last
 * evaluated script and the WebViewClient. Link handling is tested by calling
 * shouldOverrideUrlLoading with custom schemes and checking the activity, service or screen that
 * follows. The page's JavaScript bridge is called from a separate thread. Some checks read JSON
 * from the local server before and after an action to compare counts.
 */
package com.quarotor.branded;

import static com.quarotor.branded.TestSupport.idleUntil;
import static com.quarotor.branded.TestSupport.nextStartedService;
import static com.quarotor.branded.TestSupport.pause;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.util.Base64;
import android.view.View;
import android.webkit.WebSettings;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager.widget.ViewPager;

import com.parse.ParseUser;
import com.quarotor.branded.activity.AdFreeActivity;
import com.quarotor.branded.activity.MainActivity;
import com.quarotor.branded.activity.PanoActivity;
import com.quarotor.branded.helper.Utility;
import com.quarotor.branded.model.ObservableWebView;
import com.quarotor.branded.model.SavedArticle;
import com.quarotor.branded.service.PodcastService;
import com.quarotor.branded.service.StreamService;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ArticleFragmentTest {
    /**
     * ARTICLE is the page each test opens. NEXT is the article the page appends on scroll, and the
     * one a direct link can open.
     */
    private static final String ARTICLE = "http://localhost/2026/12/05/holiday-road-trip-playlist/";
    private static final String NEXT = "http://localhost/2026/12/03/best-christmas-light-displays/";

    private BrandedApplication app;
    private MainActivity activity;

    @Before
    public void setUp() {
        TestSupport.reset();
        activity = TestSupport.startApp().get();
        app = BrandedApplication.getContext();
    }

    private Fragment screen() {
        return TestSupport.screen(activity);
    }

    /**
     * Waits for both the class and a non-null view, because a fragment of the right class has no
     * view until onCreateView has run.
     */
    private <T extends Fragment> T waitForScreen(Class<T> screenClass) {
        idleUntil(() -> screenClass.isInstance(screen()) && screen().getView() != null);
        return screenClass.cast(screen());
    }

    /** Opens a site link as the app does, and waits for the article's page. */
    private ObservableWebView openArticle(String url) {
        Utility.deepLink(url, "", activity, null);
        waitForScreen(ArticleFragment.class);
        ObservableWebView webView = screen().getView().findViewById(R.id.webView);
        // Waits for a phrase from the article body, not just any load. Several tests blank the
        // page on purpose so that this same phrase can detect a reload.
        idleUntil(() -> shadowOf(webView).getLastLoadDataWithBaseURL() != null
                && shadowOf(webView).getLastLoadDataWithBaseURL().data.contains("Whether you are driving"));
        return webView;
    }

    private static String html(ObservableWebView webView) {
        return shadowOf(webView).getLastLoadDataWithBaseURL().data;
    }

    /**
     * Runs the fragment's WebViewClient on the URL. Every caller here ignores the boolean and
     * checks the intent or screen it caused instead.
     */
    private static boolean override(ObservableWebView webView, String url) {
        return shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, url);
    }

    /** The HTML that the page's script appends for the next article. */
    private static String appended(ObservableWebView webView) throws Exception {
        // The appended HTML travels as the base64 argument of an atob call in the last evaluated
        // script. It is base64-decoded to UTF-8 and then URL-decoded, and the test fails if no
        // atob call is present.
        Matcher base64 = Pattern.compile("atob\\(\"([^\"]+)\"\\)").matcher(shadowOf(webView).getLastEvaluatedJavascript());
        assertTrue(base64.find());
        return URLDecoder.decode(new String(Base64.decode(base64.group(1), Base64.DEFAULT), StandardCharsets.UTF_8), "UTF-8");
    }

    /** The single-quoted script strings that follow the prefix in the page, as its script reads them. */
    private static List<String> scriptStrings(String page, String prefix) {
        List<String> found = new ArrayList<>();
        // Matches the prefix, then a single-quoted literal whose body holds any mix of characters
        // other than a quote or backslash, plus backslash-escaped pairs. The replaceAll then drops
        // each escaping backslash. For example, with prefix f( the text f('it\'s') yields it's.
        Matcher literal = Pattern.compile(Pattern.quote(prefix) + "'((?:[^'\\\\]|\\\\.)*)'").matcher(page);
        while (literal.find()) {
            found.add(literal.group(1).replaceAll("\\\\(.)", "$1"));
        }
        return found;
    }

    /** Calls the page's bridge as the WebView does, from a thread of its own. */
    private static void fromBridgeThread(Runnable call) throws InterruptedException {
        // join waits for the bridge call to finish. The main looper is then idled, so whatever the
        // call posted to the main thread runs before the caller's next check.
        Thread bridgeThread = new Thread(call);
        bridgeThread.start();
        bridgeThread.join();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void anArticleRendersItsPodsAndTheNextArticleLoadsBelowWhileTheBarPlaysTheStream() throws Exception {
        // Makes the live stream the current player before the article opens, so the listen-now bar
        // should offer the stream.
        app.setCurrentPlayer(BrandedApplication.PlayerType.LISTENLIVE);
        ObservableWebView webView = openArticle(ARTICLE);

        String page = html(webView);
        // Each fragment comes from a different part of the rendered page. assertTrue names the
        // missing one on failure.
        for (String part : new String[] {"Jess Miller", "December 5, 2026", "Whether you are driving", "road-trip-map.png",
                "gallery://", "dQw4w9WgXcQ", "Fast Car", "mediapoll://", "MORE HOLIDAY NEWS", "ep-morning-1.mp3",
                "Nothing says holiday like six hours", "pano://", "Win a Holiday Road Trip", "sponsor-country-diner.png"}) {
            assertTrue(part, page.contains(part));
        }
        // The article WebView must refuse mixed HTTP/HTTPS content.
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, webView.getSettings().getMixedContentMode());
        // Apostrophes in the ad keywords and in a next article's title keep the page's script strings whole
        JSONObject adSettings = new JSONObject(scriptStrings(page, "JSON.parse(").get(0));
        assertTrue(adSettings.getJSONObject("adPageSettings").getJSONObject("attrs").getJSONArray("kw").toString().contains("grandma's house"));
        assertTrue(scriptStrings(page, "afterPostBlogrollItemClicked(").contains("Country Stars Share Their Families' Thanksgiving Traditions"));

        // Scrolling near the end appends the next article
        pause();
        // The append is read back from the last evaluated script, so nothing else may run script
        // between this scroll and the read.
        webView.scrollTo(0, 10);
        assertTrue(appended(webView).contains("The Best Christmas Light Displays Around Town"));

        // The listen-now bar shows the show on air and plays the stream
        TextView onAir = activity.findViewById(R.id.onAirTextView);
        assertEquals("MIDDAY WITH JESS & COLE", onAir.getText().toString());
        // With the live player current, the button already reads as now playing, and a click still
        // queues StreamService with the play action.
        assertEquals(app.getString(R.string.now_playing), ((TextView) activity.findViewById(R.id.listenNowButton)).getText().toString());
        activity.findViewById(R.id.listenNowButton).performClick();
        nextStartedService(StreamService.class, StreamService.ACTION_PLAYER_PLAY);
    }

    @Test
    public void categoryExternalOtherAndNonJsonPagesOpenTheirScreens() {
        Utility.deepLink("http://localhost/category/news/", "", activity, null);
        CategoryFragment category = waitForScreen(CategoryFragment.class);
        ListView posts = category.getView().findViewById(R.id.categoryListView);
        // The local site's news category holds three posts, and tapping the first opens it as an
        // article.
        idleUntil(() -> posts.getCount() == 3);
        assertEquals("News", activity.getSupportActionBar().getTitle());
        shadowOf(posts).performItemClick(0);
        waitForScreen(ArticleFragment.class);

        // Each of these pages should open in the generic WebFragment, loaded by its plain URL
        // rather than as rendered HTML. The wait compares the WebView's last loaded URL with the
        // link itself.
        for (String url : new String[] {"http://localhost/contests/", "http://localhost/about/", "http://localhost/listen-on-alexa/"}) {
            Utility.deepLink(url, "", activity, null);
            idleUntil(() -> screen() instanceof WebFragment && screen().getView() != null
                    && url.equals(shadowOf((android.webkit.WebView) screen().getView().findViewById(R.id.webView)).getLastLoadedUrl()));
        }
    }

    @Test
    public void shareOpenInBrowserPullToRefreshAndTheAdFreeBroadcastReloadWithoutAds() throws Exception {
        ObservableWebView webView = openArticle(ARTICLE);
        // The banner ad placeholder is present while ads are shown, and its absence later marks
        // the ad-free reload.
        assertTrue(html(webView).contains("id='div-dfp-bannerAd-"));
        pause();
        webView.scrollTo(0, 10);
        assertTrue(appended(webView).contains("The Best Christmas Light Displays Around Town"));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.anchoredUnitView).getVisibility());

        activity.findViewById(R.id.shareButton).performClick();
        // Share goes through a chooser, so the real share intent is the EXTRA_INTENT inside the
        // started one.
        Intent share = shadowOf(app).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Check out: " + ARTICLE, share.getStringExtra(Intent.EXTRA_TEXT));

        activity.findViewById(R.id.openInBrowserButton).performClick();
        // Open in browser passes the article URL with external=yes added.
        assertEquals(ARTICLE + "?external=yes", shadowOf(app).getNextStartedActivity().getDataString());

        SwipeRefreshLayout refresh = activity.findViewById(R.id.swipe_refresh_layout);
        // SwipeRefreshLayout keeps its listener in a private field. Reading it lets the test
        // trigger a refresh without a swipe gesture.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        // Blanks the page first, so the wait below passes only once the refresh has loaded the
        // article again.
        webView.loadDataWithBaseURL(null, "", "text/html", "utf-8", null);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(refresh)).onRefresh();
        idleUntil(() -> html(webView).contains("Whether you are driving"));
        // Scrolling after the refresh appends the same next article again
        pause();
        webView.evaluateJavascript("", null); // so that only a new append is read below
        webView.scrollTo(0, 20);
        assertTrue(appended(webView).contains("The Best Christmas Light Displays Around Town"));

        // Hiding ads and then sending AD_FREE_STATE should reload the open article without the
        // banner placeholder or the anchored ad unit. The page is blanked first for the same
        // reason as the refresh.
        app.setAdsHidden(true);
        webView.loadDataWithBaseURL(null, "", "text/html", "utf-8", null);
        app.sendBroadcast(new Intent(AdFreeActivity.AD_FREE_STATE));
        idleUntil(() -> html(webView).contains("Whether you are driving"));
        assertFalse(html(webView).contains("id='div-dfp-bannerAd-"));
        assertEquals(View.GONE, activity.findViewById(R.id.anchoredUnitView).getVisibility());

        // Offline, no article loads; the broadcast then only reloads the page
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        Utility.deepLink(NEXT, "", activity, null);
        idleUntil(() -> screen() instanceof ArticleFragment && screen().getView() != null
                && NEXT.equals(screen().getArguments().getString("requestURLString")));
        app.sendBroadcast(new Intent(AdFreeActivity.AD_FREE_STATE));
        // No assertion follows: the test only requires that handling the broadcast with no network
        // does not throw.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void savingAsksForAnAccountThenSavesTheArticleInViewAndUnsavingRemovesIt() throws Exception {
        ObservableWebView webView = openArticle(ARTICLE);

        // Saving while signed out opens account creation first. After the account is made, the
        // article screen returns under the new user.
        activity.findViewById(R.id.saveArticleButton).performClick();
        waitForScreen(AccountCreateFragment.class);
        TestSupport.createAccount(activity);
        ArticleFragment article = waitForScreen(ArticleFragment.class);
        assertEquals("Dana Reed", ParseUser.getCurrentUser().getString("name"));

        // The next article, scrolled into view, is the one saved
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));
        // The save below is checked against NEXT, not ARTICLE, so these scrolls must leave the
        // appended article as the one in view.
        webView.scrollTo(0, 10);
        webView.scrollTo(0, 20);
        ImageButton save = article.getView().findViewById(R.id.saveArticleButton);
        save.performClick();
        assertEquals(app.getString(R.string.article_saved), ShadowToast.getTextOfLatestToast());
        // The toast shows at once, but the Realm row may be written later, so the count is polled.
        idleUntil(() -> TestSupport.count(SavedArticle.class) == 1);
        // The icon is identified by the drawable resource it was created from.
        assertEquals(R.drawable.fave_icon_saved, shadowOf(save.getDrawable()).getCreatedFromResId());
        // A Realm instance opened on the test thread must be closed. The saved id is compared with
        // the post id the site returns for NEXT as JSON.
        io.realm.Realm realm = io.realm.Realm.getDefaultInstance();
        SavedArticle saved = realm.where(SavedArticle.class).findFirst();
        assertEquals(NEXT, saved.getUrl());
        assertEquals(new JSONObject(fetch(NEXT)).getJSONObject("post").getString("id"), saved.getId());
        realm.close();

        save.performClick();
        assertEquals(app.getString(R.string.article_unsaved), ShadowToast.getTextOfLatestToast());
        idleUntil(() -> TestSupport.count(SavedArticle.class) == 0);
        assertEquals(R.drawable.fave_icon, shadowOf(save.getDrawable()).getCreatedFromResId());
    }

    /**
     * Asks for JSON through the Accept header and returns the whole body as UTF-8. An error status
     * makes getInputStream throw, which fails the test.
     */
    private static String fetch(String url) throws Exception {
        java.net.HttpURLConnection connection = (java.net.HttpURLConnection) new URL(url).openConnection();
        connection.setRequestProperty("Accept", "application/json");
        try (InputStream in = connection.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    @Test
    public void galleryPanoPollSweepsPodcastAndPhoneLinksGoWhereTheyShould() throws Exception {
        ObservableWebView webView = openArticle(ARTICLE);

        // The pano scheme opens PanoActivity with the image query value passed as imageURL.
        override(webView, "pano://?image=http://localhost/images/pano-rest-stop.png");
        Intent pano = shadowOf(app).getNextStartedActivity();
        assertEquals(PanoActivity.class.getName(), pano.getComponent().getClassName());
        assertEquals("http://localhost/images/pano-rest-stop.png", pano.getStringExtra("imageURL"));

        // tel links open the dialer and mailto links open a send-to intent.
        override(webView, "tel:555-0100");
        assertEquals(Intent.ACTION_DIAL, shadowOf(app).getNextStartedActivity().getAction());
        override(webView, "mailto:studio@mycountry955.example");
        assertEquals(Intent.ACTION_SENDTO, shadowOf(app).getNextStartedActivity().getAction());

        // A media-poll vote is posted and answered; a second one within the poll's hours is refused
        int votes = votes();
        // One vote for answer a1 of poll-road-songs, with the article URL attached.
        String vote = "mediapoll://?answer_id=a1&poll_id=poll-road-songs&post_id=1001&density=1&article_url=" + ARTICLE;
        override(webView, vote);
        // The thanks dialog appears once the vote has been posted and answered. The same vote
        // again shows the refusal, and the server's count for a1 stays at one more than before.
        idleUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString().startsWith("Thanks for voting!"));
        assertEquals(votes + 1, votes());
        override(webView, vote);
        assertTrue(((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString().startsWith("You already voted."));
        assertEquals(votes + 1, votes());

        // The sweeps form's user info goes onto the (anonymous) Parse user
        ArticleFragment.WebAppInterface bridge = (ArticleFragment.WebAppInterface) shadowOf(webView).getJavascriptInterface("Android");
        // The form's JSON goes through the bridge, and the dialog's positive button confirms it.
        // The values then land on the current Parse user under zip and phone; the form's key is
        // zipcode.
        fromBridgeThread(() -> bridge.updateUserInfo("{\"name\":\"Dana Reed\",\"email\":\"dana@example.com\",\"phone\":\"555-0199\",\"zipcode\":\"37203\"}"));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idleUntil(() -> ParseUser.getCurrentUser() != null && "37203".equals(ParseUser.getCurrentUser().getString("zip")));
        assertEquals("555-0199", ParseUser.getCurrentUser().getString("phone"));

        // The podcast player plays its episode
        fromBridgeThread(() -> bridge.launchPodcastPlayer("{\"playlistId\":\"pl-morning\",\"itemId\":\"ep-morning-2\"}"));
        nextStartedService(PodcastService.class, PodcastService.ACTION_PLAYER_PLAY_REMOTE);
        assertEquals("http://localhost/podcasts/ep-morning-2.mp3", app.getSelectedPodcastURL());
        waitForScreen(PodcastDetailsFragment.class);

        // Gallery links open the gallery at the photo tapped; the spinner goes when a gallery cannot be had
        webView = openArticle(ARTICLE);
        override(webView, "gallery://?url=/rest/carbon/api/gallery/no-such-gallery&portraitmode=1&index=0");
        idleUntil(() -> !ShadowDialog.getLatestDialog().isShowing());
        // The index in the link becomes the pager's current item, and the holiday-lights gallery
        // holds three photos.
        override(webView, "gallery://?url=/rest/carbon/api/gallery/holiday-lights&portraitmode=1&index=1");
        GalleryWidgetFragment gallery = waitForScreen(GalleryWidgetFragment.class);
        ViewPager pager = gallery.getView().findViewById(R.id.galleryViewPager);
        assertEquals(1, pager.getCurrentItem());
        assertEquals(3, pager.getAdapter().getCount());

        // Back on the article, buying ad-free still reloads it
        ObservableWebView page = webView;
        // Back from the gallery returns to the article screen, whose page then still reloads on
        // the ad-free broadcast.
        activity.getOnBackPressedDispatcher().onBackPressed();
        waitForScreen(ArticleFragment.class);
        page.loadDataWithBaseURL(null, "", "text/html", "utf-8", null);
        app.sendBroadcast(new Intent(AdFreeActivity.AD_FREE_STATE));
        idleUntil(() -> html(page).contains("Whether you are driving"));

        // A link to another of the site's articles opens it, told where the reader came from
        webView = openArticle(ARTICLE);
        // A plain link to another site article opens it. The wait checks the requestURLString
        // argument of the new article fragment.
        override(webView, NEXT);
        idleUntil(() -> screen() instanceof ArticleFragment && NEXT.equals(screen().getArguments().getString("requestURLString")));
    }

    /**
     * Reads the local server's vote totals. A missing poll and a missing answer both count as
     * zero, the latter because optInt defaults to 0.
     */
    private static int votes() throws Exception {
        try (InputStream in = new URL("http://localhost/rest/carbon/api/poll/votes").openStream()) {
            JSONObject poll = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)).optJSONObject("poll-road-songs");
            return poll == null ? 0 : poll.optInt("a1");
        }
    }
}

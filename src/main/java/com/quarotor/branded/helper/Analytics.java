/*
 * Builds Firebase Analytics bundles for screen views, blogroll items, the streaming and podcast
 * players and background listening, and logs each one through logEvent. Every track method fills a
 * Bundle through putIfNotNull, so a null argument just drops that parameter. Enum names are
 * lowercased for event names and values, and titles and some URLs are cut to 97 characters with
 * Utility.truncate. The short overloads pass null for the optional parameters.
 * locationTargetingForWebDFP instead reads SiteInfo from Realm and returns a JavaScript snippet.
 */
package com.quarotor.branded.helper;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.quarotor.branded.model.Article;
import com.quarotor.branded.model.GenericPodcast;
import com.quarotor.branded.model.SiteInfo;

import io.realm.Realm;

import java.util.Locale;

/**
 * Logs the app's player and podcast events to Firebase Analytics.
 */
public class Analytics {
    public enum ScreenType {
        LISTEN,
        ARTICLE,
        COMMUNICATION
    }

    public enum ArticleViewType {
        STANDARD,
        SCROLL_NEW,
        SCROLL_ARTICLE
    }

    public enum BlogrollAction {
        IMPRESSION,
        CLICK
    }

    public enum PodcastPlayerEvent {
        AUDIO_PLAYBACK,
        AUDIO_PAUSE
    }

    /**
     * Created lazily by getInstance, which is synchronized so that concurrent first calls make
     * only one object.
     */
    private static Analytics instance;

    private Analytics() {
    }

    /**
     * The context is not kept; Firebase receives a context on each track call instead.
     */
    public static synchronized Analytics getInstance(Context context) {
        if (instance == null) {
            instance = new Analytics();
        }
        return instance;
    }

    public void trackFirebaseScreenViewEvent(ScreenType screenType, String screenClass, String articleUrl,
                                             ArticleViewType viewType, Article article, Activity activity) {
        // Short form with no referrer, so referrer_name and referrer_url are left out of the
        // bundle.
        trackFirebaseScreenViewEvent(screenType, screenClass, articleUrl, viewType, article, activity, null, null);
    }

    /**
     * Firebase's screen view {screen_name, screen_class, article_url, view_type, article_title, referrer_name,
     * referrer_url}.
     */
    public void trackFirebaseScreenViewEvent(ScreenType screenType, String screenClass, String articleUrl,
                                             ArticleViewType viewType, Article article, Activity activity,
                                             String referrerName, String referrerUrl) {
        Bundle bundle = new Bundle();
        // screenType must not be null, because name() is called on it. For example,
        // ScreenType.ARTICLE becomes "article".
        putIfNotNull(bundle, FirebaseAnalytics.Param.SCREEN_NAME, screenType.name().toLowerCase(Locale.US));
        putIfNotNull(bundle, FirebaseAnalytics.Param.SCREEN_CLASS, screenClass);
        putIfNotNull(bundle, "article_url", articleUrl);
        if (viewType != null) {
            bundle.putString("view_type", viewType.name().toLowerCase(Locale.US));
        }
        // isValid guards against a Realm object that was deleted or whose Realm was closed, since
        // its getters would throw.
        if (article != null && article.isValid()) {
            putIfNotNull(bundle, "article_title", Utility.truncate(article.getTitle(), 97));
        }
        putIfNotNull(bundle, "referrer_name", referrerName);
        putIfNotNull(bundle, "referrer_url", Utility.truncate(referrerUrl, 97));

        logEvent(activity, FirebaseAnalytics.Event.SCREEN_VIEW, bundle);
    }

    /**
     * The article's URL as analytics parameters take it (at most 97 characters).
     */
    public String getArticleUrl(Article article) {
        return article != null && article.isValid() ? Utility.truncate(article.getUrl(), 97) : null;
    }

    public void trackFirebaseBlogrollEvent(BlogrollAction action, String articleUrl, Activity activity) {
        trackFirebaseBlogrollEvent(action, articleUrl, activity, null, null, null);
    }

    /**
     * Event "blogroll" {action, article_url, item_title, item_url, position}.
     */
    public void trackFirebaseBlogrollEvent(BlogrollAction action, String articleUrl, Activity activity,
                                           String itemTitle, String itemUrl, String position) {
        Bundle bundle = new Bundle();
        // action must not be null; IMPRESSION gives "impression" and CLICK gives "click".
        bundle.putString("action", action.name().toLowerCase(Locale.US));
        putIfNotNull(bundle, "article_url", articleUrl);
        putIfNotNull(bundle, "item_title", Utility.truncate(itemTitle, 97));
        putIfNotNull(bundle, "item_url", Utility.truncate(itemUrl, 97));
        // position arrives as a string, so the caller formats the item's index.
        putIfNotNull(bundle, "position", position);

        logEvent(activity, "blogroll", bundle);
    }

    /**
     * JS statements targeting the page's ad slot (in scope as `slot`) at the station's market, its call sign.
     */
    public String locationTargetingForWebDFP() {
        // Uses the first SiteInfo row. With no row, or no call sign, the result is "" and the page
        // gets no targeting. A call sign of "WXYZ" gives slot.setTargeting('market', 'WXYZ');.
        Realm realm = Realm.getDefaultInstance();
        SiteInfo siteInfo = realm.where(SiteInfo.class).findFirst();
        String targeting = siteInfo != null && siteInfo.getCallSign() != null
                ? "slot.setTargeting('market', '" + siteInfo.getCallSign() + "');" : "";
        // The Realm from getDefaultInstance is closed before returning. This comes after the call
        // sign has already been read into a plain String.
        realm.close();
        return targeting;
    }

    /**
     * Event "streaming_player" {action, source}.
     */
    public void trackFirebaseStreamingPlayerEvent(String action, String source, Context context) {
        Bundle bundle = new Bundle();
        putIfNotNull(bundle, "action", action);
        putIfNotNull(bundle, "source", source);

        logEvent(context, "streaming_player", bundle);
    }

    /**
     * Event named after the player event in lower case (e.g. "audio_playback")
     * {source, podcast_title, podcast_url, show}.
     */
    public void trackFirebasePodcastPlayerEvent(PodcastPlayerEvent event, String source, GenericPodcast podcast, Context context) {
        Bundle bundle = new Bundle();
        putIfNotNull(bundle, "source", source);
        if (podcast != null) {
            putIfNotNull(bundle, "podcast_title", podcast.getTitle());
            putIfNotNull(bundle, "podcast_url", podcast.getPodcastURL());
            putIfNotNull(bundle, "show", podcast.getShow());
        }

        // The event name comes from the enum, so AUDIO_PAUSE logs "audio_pause". The podcast
        // fields are skipped when podcast is null.
        logEvent(context, event.name().toLowerCase(Locale.US), bundle);
    }

    /**
     * Event "podcast" {action, podcast_title, podcast_url, label}.
     */
    public void trackFirebasePodcastEvent(String action, GenericPodcast podcast, String label, Context context) {
        Bundle bundle = new Bundle();
        putIfNotNull(bundle, "action", action);
        if (podcast != null) {
            putIfNotNull(bundle, "podcast_title", podcast.getTitle());
            putIfNotNull(bundle, "podcast_url", podcast.getPodcastURL());
        }
        putIfNotNull(bundle, "label", label);

        logEvent(context, "podcast", bundle);
    }

    /**
     * Event "background_listening" {type}.
     */
    public void trackFirebaseBackgroundEvent(String type, Context context) {
        Bundle bundle = new Bundle();
        putIfNotNull(bundle, "type", type);

        logEvent(context, "background_listening", bundle);
    }

    /**
     * Keys whose value is null are left out rather than stored as null.
     */
    private static void putIfNotNull(Bundle bundle, String key, String value) {
        if (value != null) {
            bundle.putString(key, value);
        }
    }

    /**
     * FirebaseAnalytics.getInstance is called for each event with the caller's context.
     */
    private static void logEvent(Context context, String name, Bundle bundle) {
        FirebaseAnalytics.getInstance(context).logEvent(name, bundle);
    }
}

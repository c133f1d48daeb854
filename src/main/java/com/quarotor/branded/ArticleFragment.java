/*
 * Shows one or more articles from the content API in a single WebView, building the page's HTML on
 * the device from each article's JSON "pod content" items. downloadArticle fetches the first URL,
 * loadBaseHTML writes the whole document with its styles and ad and widget scripts, and the
 * next-article URLs are then fetched ahead of time. When the user scrolls near the end,
 * loadMoreArticles appends the next stored article through injected JavaScript. The lists
 * articles, nextUrls and articleContentOffsets share indexes with articleIndex and
 * currentArticleIndex. Taps inside the page return through custom URL schemes in
 * shouldOverrideUrlLoading and through the "Android" JavaScript bridge.
 */
package com.quarotor.branded;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.google.android.gms.ads.MobileAds;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.parse.DeleteCallback;
import com.parse.FindCallback;
import com.parse.LogInCallback;
import com.parse.ParseAnonymousUtils;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.parse.SaveCallback;
import com.taboola.android.Taboola;
import com.taboola.android.listeners.TBLWebListener;
import com.quarotor.branded.activity.MainActivity;
import com.quarotor.branded.activity.PanoActivity;
import com.quarotor.branded.helper.Analytics;
import com.quarotor.branded.helper.CarbonHelper;
import com.quarotor.branded.helper.Utility;
import com.quarotor.branded.model.Article;
import com.quarotor.branded.model.BrandedJsonObjectRequest;
import com.quarotor.branded.model.DebugLog;
import com.quarotor.branded.model.GalleryPhoto;
import com.quarotor.branded.model.NextArticle;
import com.quarotor.branded.model.ObservableWebView;
import com.quarotor.branded.model.OnAir;
import com.quarotor.branded.model.OnSavedArticlesDownloadCompleteListener;
import com.quarotor.branded.model.SavedArticle;
import com.quarotor.branded.model.SiteInfo;
import com.quarotor.branded.model.VolleySingleton;

import io.realm.Realm;
import io.realm.RealmResults;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

import tech.primis.player.PrimisPlayer;
import tech.primis.player.PrimisScrollJSInterface;

/**
 * Fragment that owns the article WebView. Members used here but not declared in this class, such
 * as anchoredUnitView, onAirInfo, listenLiveView, referrerName, originName and loadAnchoredUnit,
 * come from BrandedMobileAdFragment. Several methods cast the host activity to MainActivity, so
 * the fragment can only run inside that activity.
 */
public class ArticleFragment extends BrandedMobileAdFragment {

    // constant(s)
    private static final String analyticsScreenClass = "Article Screen";

    private static final String additionalDFPTargetingBottom = "'articleapp320'";
    /**
     * Second 'pos' targeting value for the mid-article slot in generateHTMLForDFPAd, sent next to
     * "320a" or "728a". The bottom slot uses the following constant, next to "320b" or "728b".
     */
    private static final String additionalDFPTargetingFirst = "inarticleapp320";
    private static final String additionalDFPTargetingSecond = "midapp320";

    /**
     * Placeholder written into the src of lazy images while the real image URL goes into data-src,
     * for the lazy-loading script from loadBaseHTML to swap in.
     */
    private static final String loadingImageURL = "https://app-assets.example/global/icons/loading@3x.png";
    /**
     * Background of the fullscreen-layout slideshow button when the gallery data has no thumbnail
     * of its own.
     */
    private static final String slideshowImageURL = "https://app-assets.example/global/icons/slideshow@3x.png";
    /**
     * Icon drawn on the slideshow button. The next constant is the matching icon on panorama
     * buttons.
     */
    private static final String slideshowIconURL = "https://app-assets.example/global/icons/slideshowIcon@3x.png";
    private static final String panoIconURL = "https://app-assets.example/global/icons/panoIcon@3x.png";
    /**
     * Applies only to the list or empty gallery layout, and only while ads are shown. See the
     * modulo test in generateHTMLForGallery.
     */
    private static final int galleryAdFrequency = 3; // 3 means the ad starts at index 2 (photos 3, 6, 9)
    /**
     * Requested with ?date= plus cssCacheBusting, so the stylesheet URL changes once per calendar
     * day and any cached copy from the day before is bypassed.
     */
    private static final String cssURL = "https://app-assets.example/global/css/style.css";
    /**
     * Relative component stylesheet paths. loadBaseHTML prefixes each with carbon_url_prefix plus
     * the article host and appends &v= with gitHash. The '&' works because every one of these
     * paths already carries a query string.
     */
    private static final String formFadeCSSURL = "/styles/mobile/base.css?styleBase=external&styleFile=components/fade/base";
    private static final String gravityFormCSSURL = "/styles/mobile/base.css?styleBase=external&styleFile=components/singlepostgravityform/base";
    private static final String easyEntryCSSURL = "/styles/mobile/base.css?styleBase=external&styleFile=components/singleposteasyentry/base";
    private static final String newsletterCSSURL = "/styles/mobile/base.css?styleBase=external&styleFile=components/newsletter/base";
    private static final String theBeetReviewCSSURL = "/styles/mobile/base.css?styleBase=external&styleFile=components/singlepostthebeetreview/base";
    private static final String podcastPlayerCSSURL = "/styles/mobile/base.css?styleBase=external&styleFile=components/podcastplayer/base";
    private static final String sweepsCSSURL = "/styles/mobile/base.css?styleBase=external&styleFile=components/singlepostsocialsweeps/base";
    private static final String customCSSURL = "/styles/mobile/base.css?styleBase=external&styleFile=components/customcss/base&useCustomCss=yes";

    /**
     * Protocol-relative script URLs. They resolve against the base URL given to
     * loadDataWithBaseURL, which is carbon_url_prefix plus domain, and get ?v= with gitHash
     * appended wherever they are emitted.
     */
    private String reactJSURL = "//publisher-cdn.example/public/dist/external/ReactProd.dll.js";
    private String gravityFormJSURL = "//publisher-cdn.example/public/dist/gravity/prod.bundle.js";
    private String easyEntryJSURL = "//publisher-cdn.example/public/dist/easyentry/prod.bundle.js";
    private String newsletterJSURL = "//publisher-cdn.example/public/dist/newsletter/prod.bundle.js";
    private String theBeetReviewJSURL = "//publisher-cdn.example/public/dist/thebeetreview/prod.bundle.js";
    private String podcastPlayerJSURL = "//publisher-cdn.example/public/dist/podcastplayer/prod.bundle.js";
    private String sweepsJSURL = "//publisher-cdn.example/public/dist/sweeps/prod.bundle.js";

    /**
     * Appended to URLs handed to an outside browser, as in the open-in-browser button and the
     * sponsor links in the article footer.
     */
    private static final String externalParam = "?external=yes";
    public static final String newsletterEndpoint = "/newsletter";
    /**
     * Multiplied by webView.getScale() in loadMoreArticles, so at a scale of 2.625 the next
     * article is appended once the viewport bottom is within 1050 physical pixels of the content
     * end.
     */
    private static final int loadNextArticleHeightTrigger = 400; // pixels from the bottom of the article to when we should load next article
    /**
     * Joined with carbon_url_prefix and the host of the poll's article URL in voteMediaPoll, which
     * POSTs the vote to it.
     */
    private static final String mediaPollURL = "/rest/carbon/api/poll/votenow";
    public static final String trafficEndpoint = "/traffic/";
    public static final String weatherEndpoint = "/weather/";

    // data objects
    private Realm realm;
    /**
     * Single-Uri callback stored by the legacy openFileChooser overloads. onActivityResult answers
     * it for FILECHOOSER_RESULTCODE and then clears it.
     */
    private ValueCallback<Uri> mUploadMessage;
    /**
     * Multi-Uri callback from onShowFileChooser. It is answered once, with the picked files or
     * null, and then set to null so the next chooser starts fresh.
     */
    public ValueCallback<Uri[]> uploadMessage;
    /**
     * Request code for the Lollipop-and-later chooser. The next constant tags the legacy image
     * picker, and onActivityResult uses the two codes to tell the paths apart.
     */
    public static final int REQUEST_SELECT_FILE = 100;
    private static final int FILECHOOSER_RESULTCODE = 1;
    private Article currentArticle;
    /**
     * Built once together with the view, but registered again in every onCreateView call.
     * onDestroyView unregisters it.
     */
    private BroadcastReceiver adFreeStateReceiver;

    // layout object(s)
    private View parentView;
    private SwipeRefreshLayout mySwipeRefreshLayout;
    private ImageButton shareButton;
    private ImageButton saveArticleButton;
    private ImageButton openInBrowserButton;
    private ObservableWebView webView;
    /**
     * Looked up in onShowCustomView. The fullscreen video container is added to it there and
     * removed again in onHideCustomView.
     */
    private RelativeLayout mContentView;
    /**
     * Black, full-size frame that holds the fullscreen video view above the article content.
     */
    private FrameLayout mCustomViewContainer;
    /**
     * Must be told when the fullscreen view has gone, so the WebView can take its video back
     * inline.
     */
    private WebChromeClient.CustomViewCallback mCustomViewCallback;
    private MyWebChromeClient mWebChromeClient = null;
    /**
     * Non-null while fullscreen video is showing. onShowCustomView refuses a second view while it
     * is set, and onStop reads it to decide whether to leave fullscreen.
     */
    private View mCustomView;

    private LayoutInflater inflater;

    // for multi-article infinite scroll
    private ArrayList<Article> articles = new ArrayList<>();
    /**
     * Filled through CarbonHelper.parseArticle when the first response is parsed. Its relative
     * URLs drive pre-fetching, the after-post blogroll and the final "Next Article" card.
     */
    private ArrayList<NextArticle> nextUrls = new ArrayList<>();
    /**
     * Scroll offset, in physical pixels, at which each article begins. Entry 0 is 0, and
     * saveArticleOffset adds one entry per appended article, so entry i matches articles entry i.
     * In articles, index 0 is the first article and index k came from nextUrls entry k-1. Because
     * of pre-fetching, articles can hold one entry not yet on the page.
     */
    private ArrayList<Integer> articleContentOffsets = new ArrayList<>();
    /**
     * Index of the article whose HTML is being generated or was last appended. It suffixes element
     * ids and script variables such as TSMAdSettings0, kws0 and div-dfp-bannerAd-mid-0, so they
     * stay unique when several articles share one document.
     */
    private int articleIndex = 0;
    /**
     * Article currently under the scroll position, or -1 until the first scroll past the top.
     * share, saveArticle and the open-in-browser button treat -1 as 0.
     */
    private int currentArticleIndex = -1;
    /**
     * One-based page number inside the current article. articleChanged resets it to -1, so the
     * next scroll event always counts as a page change and fires articlePageChanged.
     */
    private int currentArticlePage = -1;
    /**
     * Position in nextUrls of the last URL requested. The first pre-fetch uses entry 0, and each
     * append moves one entry further.
     */
    private int nextUrlIndex = 0;
    /**
     * Counter behind embedded form element ids. It grows across every article in the page and is
     * never reset, so ids such as gravity-1 and gravity-2 stay unique.
     */
    private int formIndex = 0;
    /**
     * Starts true so no scroll can append before the first response arrives. It is set true while
     * a next-article request is pending, and every response sets it back to false.
     */
    private boolean downloading = true;
    /**
     * True while the WebView loads a whole document and for one second after each append. This
     * keeps loadMoreArticles from appending twice in a row.
     */
    private boolean webViewLoading = true;
    /**
     * Set when the final "Next Article" card is appended, so that addArticleHTML records no
     * content offset for the card.
     */
    private boolean nextArticleLinkAdded = false;
    /**
     * Copied from the first article and then from each appended one. While it is true, no further
     * article is appended or pre-fetched, and the footer writes no divider.
     */
    private boolean disableInfiniteScroll = false;

    /**
     * Each flag makes a component script load at most once per document. refreshWebView clears
     * them all, because a reload builds a new document that needs the scripts again.
     */
    private boolean loadedGravityForm = false;
    private boolean loadedEasyEntry = false;
    private boolean loadedFacebook = false;
    private boolean loadedTheBeetReview = false;
    private boolean loadedPodcastPlayer = false;
    private boolean loadedSweeps = false;
    private boolean loadedYouTube = false;

    // primis video ad(s)
    private PrimisPlayer primisPlayer;
    /**
     * Created only when ads are shown and in-article video ads are enabled. onPageFinished uses
     * the same test before passing it to a new PrimisPlayer. That player is created for each real
     * page load, an earlier player is removed first, and onDestroy removes the last one.
     */
    private PrimisScrollJSInterface primisJSInterface;

    // prevents closing the screen more than once on a failed load
    private boolean closing = false;
    /**
     * URL of the first article. Its host builds every next-article and gallery URL, and
     * downloadArticle compares response URLs against it to tell the first article from appended
     * ones.
     */
    private String initialArticleURL = "";
    /**
     * Taken from options.gitHash in the first response and appended as v= to the component CSS and
     * JS URLs. It stays empty until that response arrives.
     */
    private String gitHash = "";

    // state that determines whether we load from network or saved object
    private boolean loadingSavedArticle = false;
    // new string to capture requested url
    private String requestURLString = "";

    /**
     * When true, article titles are uppercased in addArticleHeader.
     */
    private boolean uppercaseFonts = false;

    // internet connection?
    private boolean hasInternet = true;

    // css file cache busting
    private String cssCacheBusting = "";

    // css vars
    private String loadingHTML = "<html><head><meta name='viewport' content='width=device-width, initial-scale=1.0, maximum-scale=1.0' /></head><body><p style='text-align: center;'><img style='width: 100%;' src='loading.gif' /></p></body></html>";
    /**
     * Filled in onCreateView from the color resource, with the "#ff" alpha prefix removed, so
     * "#ff1a2b3c" becomes "#1a2b3c", a form CSS accepts.
     */
    private String linkColor = "";
    /**
     * Thumbnail and gallery-button height in CSS pixels (dp), worked out in loadBaseHTML.
     * generateHTMLForArticleThumbnail converts it back to device pixels.
     */
    private int imageHeight = 0;
    /**
     * Screen width in device pixels, sent as the ?w= resize parameter on image URLs.
     */
    private int imageWidth = 0;

    // domain (api endpoint)
    private String domain = "";

    // bundle ids
    private static final String prodBundleID = "com.quarotor.branded";
    private static final String releaseBundleID = "com.quarotor.branded.release";
    private static final String theBeetBundleID = "com.thebeet";

    /**
     * Opens this fragment's Realm instance, which stays open until onDestroy closes it. Every
     * Realm read and write here uses it on the main thread.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        realm = Realm.getDefaultInstance();
    }

    /**
     * Builds the view only once per fragment instance. When the view is recreated, for example on
     * return from the back stack, the same parentView and WebView come back with all article state
     * intact, and only the receiver registration at the end runs again.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        // Inflate the layout for this fragment
        if (parentView == null) {
            // Everything inside this block runs once, on the first view creation: argument
            // parsing, button wiring, WebView setup and the first download.
            this.inflater = inflater;
            parentView = inflater.inflate(R.layout.fragment_article, container, false);

            // Arguments may carry the requested URL and a flag asking for a saved article to be
            // copied into the Article table before loading.
            Bundle bundle = this.getArguments();
            if (bundle != null) {

                // requested url passed in by the caller
                if (bundle.containsKey("requestURLString") && requestURLString.isEmpty()) {
                    // Taken only while no URL is set yet, so a reused fragment keeps its current
                    // URL.
                    requestURLString = bundle.getString("requestURLString", null);
                }

                // The flag arrives as an int, and only the value 1 counts as true. It is used at
                // once and reset, so the copy runs a single time.
                if (bundle.containsKey("loadingSavedArticle")) {
                    if (bundle.getInt("loadingSavedArticle") == 1) {
                        loadingSavedArticle = true;
                    }
                    if (loadingSavedArticle) {
                        loadSavedArticle();
                        System.out.println("*** LOADED SAVED ARTICLE");
                        loadingSavedArticle = false;
                    }
                }
            }

            // Runs once per fragment: the first requested URL becomes the initial article URL, and
            // every Article row in Realm is deleted in one transaction.
            if (initialArticleURL.isEmpty()) {
                initialArticleURL = requestURLString;
                // clear previously stored articles
                realm.beginTransaction();
                RealmResults<Article> results = realm.where(Article.class).findAll();
                results.deleteAllFromRealm();
                realm.commitTransaction();
            }

            // listen live view
            listenLiveView = parentView.findViewById(R.id.listenLiveView);
            // Runs after listenLiveView is found, because setupListenLive works on that view.
            setupListenLive();

            // The WebView must be found before setupWebView and loadContent run further down; both
            // use it directly.
            webView = parentView.findViewById(R.id.webView);

            // share
            shareButton = parentView.findViewById(R.id.shareButton);
            // The three toolbar buttons act on the article under the scroll position, not
            // necessarily the first one.
            shareButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                     share();
                }
            });
            // save article
            saveArticleButton = parentView.findViewById(R.id.saveArticleButton);
            // saveArticle toggles: it saves the article when it is not saved, and deletes it when
            // it is.
            saveArticleButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                     saveArticle();
                }
            });

            // open in browser
            openInBrowserButton = parentView.findViewById(R.id.openInBrowserButton);
            openInBrowserButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Skipped while detached. An index of -1 becomes 0, and any failure, such as
                    // no app able to view the URL, is only printed.
                    if (isAdded()) {
                        if (currentArticleIndex < articles.size()) {
                            if (currentArticleIndex == -1) {
                                currentArticleIndex = 0;
                            }
                            try {
                                Article article = articles.get(currentArticleIndex);
                                String articleURL = article.getUrl();
                                // The article URL gets externalParam, so the site receives
                                // ?external=yes when it is opened outside the app.
                                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(articleURL + externalParam));
                                startActivity(intent);
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        }
                    }
                }
            });

            // The date-only stamp used as the cache-busting parameter on the main stylesheet.
            cssCacheBusting = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
            // Read here because loadBaseHTML passes it into the generated CSS.
            linkColor = getResources().getString(R.color.article_link_color);
            linkColor = linkColor.replace("#ff", "#");

            // domain becomes the host of the initial URL, used as the base URL for loaded HTML and
            // in component CSS URLs. With no host it stays empty.
            Uri url = Uri.parse(initialArticleURL);
            if (url.getHost() != null) {
                domain = url.getHost();
            }

            updateJavascriptPathsForRelease();
            // Order matters: setupWebView installs the clients, bridge and scroll listener before
            // loadContent starts a download whose response writes into the WebView.
            setupWebView();
            setupTaboola();
            loadContent();
            uppercaseFonts = getResources().getBoolean(R.bool.uppercase_fonts);

            // Seeds offset 0 for the first article. The size check keeps existing offsets if this
            // block ever runs with the list already filled.
            if (articleContentOffsets.size() == 0) {
                articleContentOffsets.add(0);
            }

            mySwipeRefreshLayout = parentView.findViewById(R.id.swipe_refresh_layout);
            // Pull-to-refresh rebuilds the whole page from the initial URL.
            mySwipeRefreshLayout.setOnRefreshListener(
                    new SwipeRefreshLayout.OnRefreshListener() {
                        @Override
                        public void onRefresh() {
                            refreshWebView();
                        }
                    }
            );

            // Only while attached, since requireActivity throws when there is no activity.
            if (isAdded()) {
                Utility.displayAdFreePromo(requireActivity(), "article");
            }

            // When the ad-free state changes, the page is rebuilt, and with ads hidden
            // loadBaseHTML and the header and footer code leave out the ad scripts. The anchored
            // unit is then refreshed, or hidden when ads are hidden.
            adFreeStateReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    System.out.println("AD-FREE BROADCAST RECEIVED - REFRESHING WEBVIEW");
                    refreshWebView();
                    // An index of -1 becomes 0. With no article loaded yet the article is null, so
                    // refreshAnchoredUnit can only hide the unit.
                    if (currentArticleIndex < 0) {
                        currentArticleIndex = 0;
                    }
                    final Article article = currentArticleIndex < articles.size() ? articles.get(currentArticleIndex) : null;
                    refreshAnchoredUnit(article);
                }
            };
        }
        // onDestroyView unregisters it each time the view goes
        getActivity().registerReceiver(adFreeStateReceiver, new IntentFilter("com.quarotor.mycountry955.AD_FREE_STATE"));

        return parentView;
    }

    /**
     * Clears every script-loaded flag, because loadContent downloads the initial URL again and
     * writes a whole new document, which needs each component bundle emitted once more. The
     * refresh spinner stops at once rather than when loading ends.
     */
    private void refreshWebView() {
        loadedGravityForm = false;
        loadedEasyEntry = false;
        loadedFacebook = false;
        loadedTheBeetReview = false;
        loadedPodcastPlayer = false;
        loadedSweeps = false;
        loadedYouTube = false;
        loadContent();
        mySwipeRefreshLayout.setRefreshing(false);
    }

    /**
     * Resets the toolbar title through MainActivity and resumes the WebView paused in onPause.
     */
    @Override
    public void onResume() {
        super.onResume();

        // set title
        ((MainActivity) getActivity()).changeTitle(null);

        if (webView != null) {
            webView.onResume();
        }
    }

    /**
     * Pauses the WebView while the fragment is not in the foreground. onDestroyView pauses it as
     * well.
     */
    @Override
    public void onPause() {
        super.onPause();

        if (webView != null) {
            webView.onPause();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
    }

    /**
     * Configures the WebView once per view creation: the page clients, JavaScript and storage
     * settings, the JavaScript bridges, scroll and touch handling, and a loading placeholder page.
     */
    private void setupWebView() {
        // Kept in a field so onStop can call onHideCustomView and leave fullscreen video.
        mWebChromeClient = new MyWebChromeClient();
        webView.setClipToPadding(false);
        webView.setClipChildren(false);
        // webClient catches every navigation, so the WebView never leaves the generated document
        // by itself.
        webView.setWebViewClient(webClient);
        webView.setWebChromeClient(mWebChromeClient);
        // Required by everything injected into the page: ad scripts, lazy loading, forms, the
        // YouTube player and the "Android" bridge.
        webView.getSettings().setJavaScriptEnabled(true);

        // Save the form data on the WebView
        webView.getSettings().setSaveFormData(true);
        // From Lollipop on, http subresources inside an https page are blocked.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        }
        // Clear Form Data
        webView.clearFormData();
        // History and the whole cache, disk included, are cleared on each view creation, so every
        // view starts without cached page files.
        webView.clearHistory();
        webView.clearCache(true);
        // Enable caching and storage
        webView.getSettings().setAppCacheEnabled(true);
        webView.getSettings().setDatabaseEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setAllowFileAccess(true);
        webView.getSettings().setAllowContentAccess(true);

        //this will enable Javascript to call Android code
        webView.addJavascriptInterface(new WebAppInterface(getActivity()), "Android");
        // The "Android" bridge name above must match the calls in generated scripts, such as
        // Android.trackAfterPostBlogroll and Android.youtubePlayerStatusChanged. The scroll
        // interface below is added only under the same ads test that onPageFinished uses.
        if (!BrandedApplication.getContext().isAdsHidden() && BrandedApplication.getContext().isInArticleVideoAdEnabled()) {
            primisJSInterface = new PrimisScrollJSInterface();
            webView.addJavascriptInterface(primisJSInterface, "primisScrollJSInterface");
        }
        webView.setHorizontalScrollBarEnabled(false);

        // Content height is in CSS pixels and is multiplied by the scale to get physical pixels,
        // the unit of the scroll position t. For example, 3000 × 2.625 = 7875. The article in view
        // must be found first, because page tracking reads currentArticleIndex.
        webView.setOnScrollChangeListener(new ObservableWebView.OnScrollChangeListener() {
            @Override
            public void onScrollChange(WebView v, int l, int t, int oldl, int oldt) {
                int actualHeight = (int)Math.floor(webView.getContentHeight() * webView.getScale());
                int webViewHeight = webView.getMeasuredHeight();

                determineArticleInView(t);
                determinePageNumberOfArticleInView(t);
                loadMoreArticles(t, webViewHeight, actualHeight);
            }
        });

        // Pins horizontal movement and swallows multi-touch.
        webView.setOnTouchListener(new WebViewTouchListener());
        // Registers this WebView with the Google Mobile Ads SDK, for ads rendered inside the page.
        MobileAds.registerWebView(webView);
        webView.loadDataWithBaseURL("file:///android_asset/", loadingHTML, "text/html", "utf-8", "");
    }

    /**
     * Binds the Taboola web integration to this WebView with an empty listener, so it must run
     * after the WebView is found.
     */
    private void setupTaboola() {
        Taboola.getWebPage()
                .build(webView, new TBLWebListener() {
                    // override listener methods here.
                });
    }

    /**
     * Scans offsets from last to first and picks the highest index whose start is above the scroll
     * position. With offsets [0, 5200, 11800] and t = 6000, index 1 wins. At t = 0 nothing
     * matches, because the test is strict, so the index stays as it was. articleChanged fires only
     * when the index actually changes.
     */
    private void determineArticleInView(int verticalScrollPos) {
        for (int i=articleContentOffsets.size() - 1; i >= 0; i--) {
            int articleOffset = articleContentOffsets.get(i);
            if (verticalScrollPos > articleOffset) {
                if (currentArticleIndex != i) {
                    currentArticleIndex = i;
                    System.out.println("you are on article index " + currentArticleIndex);
                    articleChanged();
                    break;
                }
                break;
            }
        }
    }

    /**
     * Splits the current article into "pages" of 1000 CSS pixels, or the WebView height if that is
     * taller. With a scale of 2.625 and a 2000 px tall view, a page is 2625 px, and t = 8000 with
     * the article starting at 5200 gives (2800 / 2625) + 1 = page 2. Page changes drive
     * screen-view tracking, an anchored ad refresh every third page, and a blogroll impression on
     * the last page.
     */
    private void determinePageNumberOfArticleInView(int verticalScrollPos) {
        if (currentArticleIndex >= 0 && currentArticleIndex < articles.size()) {
            // Distance scrolled inside the current article, measured from its recorded start
            // offset.
            int fakeOffset = verticalScrollPos - articleContentOffsets.get(currentArticleIndex);
            double pageHeightInPixels = 1000.0 * webView.getScale();
            if (webView.getMeasuredHeight() > pageHeightInPixels) {
                pageHeightInPixels = webView.getMeasuredHeight();
            }
            // Integer truncation plus one makes the first page of every article page 1.
            int pageNumber = ((int) (fakeOffset / pageHeightInPixels)) + 1;
            if (currentArticlePage != pageNumber) {
                currentArticlePage = pageNumber;
                articlePageChanged();
                // Pages 3, 6, 9 and so on may refresh the anchored ad, but only when at least one
                // more full page remains below.
                if (currentArticlePage % 3 == 0) {
                    int articleOffset = articleContentOffsets.get(currentArticleIndex);
                    int realArticleHeight = (int) Math.floor(webView.getContentHeight() * webView.getScale());
                    // Height is the whole document's pixel height minus one page and minus this
                    // article's start offset. The remaining height then also subtracts
                    // currentArticlePage full pages.
                    double articleHeight = realArticleHeight - pageHeightInPixels - articleOffset;
                    System.out.println("CURRENT ARTICLE HEIGHT: " + articleHeight);
                    double articleHeightRemaining = articleHeight - (currentArticlePage * pageHeightInPixels);
                    System.out.println("CURRENT ARTICLE HEIGHT REMAINING: " + articleHeightRemaining);
                    // only refresh anchored unit ad if article height remaining (below current page) is more than a whole page
                    if (articleHeightRemaining >= pageHeightInPixels) {
                        Article article = articles.get(currentArticleIndex);
                        refreshAnchoredUnit(article);
                    }
                }
                // Counts pages over the whole document. For example, 26250 px at 2625 px per page
                // gives 10, and the impression is sent when the current page number equals it.
                int totalPages = (int) Math.floor(webView.getContentHeight() * webView.getScale());
                totalPages = (int) (totalPages / pageHeightInPixels);
                if (currentArticlePage == totalPages) {
                    Article article = articles.get(currentArticleIndex);
                    // Sends the impression only for articles whose after-post blogroll is on.
                    if (article.isNextPostBlogroll()) {
                        Analytics.getInstance(getActivity()).trackFirebaseBlogrollEvent(Analytics.BlogrollAction.IMPRESSION, Analytics.getInstance(getActivity()).getArticleUrl(article), getActivity());
                    }
                }
            }
        }
    }

    /**
     * Runs when the scroll moves into another article. Index 0 gets no screen view here, because
     * loadBaseHTML already tracked the first article as a STANDARD view.
     */
    private void articleChanged() {
        if (currentArticleIndex >= 0 && currentArticleIndex < articles.size()) {
            Article article = articles.get(currentArticleIndex);
            if (currentArticleIndex > 0) {
                Analytics.getInstance(getActivity()).trackFirebaseScreenViewEvent(Analytics.ScreenType.ARTICLE, analyticsScreenClass, Analytics.getInstance(getActivity()).getArticleUrl(article), Analytics.ArticleViewType.SCROLL_NEW, article,getActivity(), referrerName, referrerUrl);
            }
            updateSaveArticleButton();
            // Resetting to -1 makes the next page calculation register a change even when the new
            // page number equals the old one.
            currentArticlePage = -1;
            // Reloads the anchored ad with the new article's targeting.
            refreshAnchoredUnit(article);
        }
    }

    /**
     * Reads keywords and key-values from the article's ad-settings JSON at adPageSettings.attrs.
     * The kw and genre arrays are merged into one keyword list, and kv fills the key-value list. A
     * missing section simply leaves a list empty, and the unit still loads with the "articles"
     * path. Invalid JSON is printed, and no unit loads.
     */
    private void refreshAnchoredUnit(Article article) {
        if (!BrandedApplication.getContext().isAdsHidden()) {
            // isValid guards against a Realm object that has since been deleted, for example by
            // the Article cleanup in onCreateView.
            if (article != null && article.isValid()) {
                ArrayList<String> keywords = new ArrayList<>();
                ArrayList<String> keyValues = new ArrayList<>();
                try {
                    JSONObject dfpAdSettings = new JSONObject(article.getDfpAdSettings());
                    if (dfpAdSettings.has("adPageSettings")) {
                        JSONObject adPageSettings = dfpAdSettings.getJSONObject("adPageSettings");
                        if (adPageSettings.has("attrs")) {
                            JSONObject attrs = adPageSettings.getJSONObject("attrs");
                            if (attrs.has("kw")) {
                                JSONArray kws = attrs.getJSONArray("kw");
                                for (int i=0; i<kws.length(); i++) {
                                    keywords.add(kws.getString(i));
                                }
                            }
                            if (attrs.has("genre")) {
                                JSONArray genres = attrs.getJSONArray("genre");
                                for (int i=0; i<genres.length(); i++) {
                                    keywords.add(genres.getString(i));
                                }
                            }
                            if (attrs.has("kv")) {
                                JSONArray keyValueArray = attrs.getJSONArray("kv");
                                for (int i=0; i<keyValueArray.length(); i++) {
                                    keyValues.add(keyValueArray.getString(i));
                                }
                            }
                        }
                    }
                    loadAnchoredUnit(parentView, "articles", keywords, keyValues);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        } else if (anchoredUnitView != null){
            // With ads hidden, an anchored unit that is already shown is only hidden, not
            // destroyed.
            anchoredUnitView.setVisibility(View.GONE);
        }
    }

    /**
     * Tracks each page as a SCROLL_ARTICLE screen view and makes the article in view the origin
     * URL passed to Utility.deepLink on later link taps.
     */
    private void articlePageChanged() {
        System.out.println("YOU ARE CURRENTLY ON PAGE " + currentArticlePage + " OF ARTICLE INDEX: " + currentArticleIndex);
        if (currentArticleIndex >= 0 && currentArticleIndex < articles.size()) {
            Article article = articles.get(currentArticleIndex);
            Analytics.getInstance(getActivity()).trackFirebaseScreenViewEvent(Analytics.ScreenType.ARTICLE, analyticsScreenClass, Analytics.getInstance(getActivity()).getArticleUrl(article), Analytics.ArticleViewType.SCROLL_ARTICLE, article, getActivity(), referrerName, referrerUrl);
            originUrl = article.getUrl();
        }
    }

    /**
     * Fires when the viewport bottom comes within the scaled trigger of the content end. With
     * content at 7875 px, a 2000 px view and a 1050 px trigger, that is t ≥ 4825. It then appends
     * the next downloaded article and requests the one after it, or appends a "Next Article" card
     * once the list of next URLs is used up.
     */
    private void loadMoreArticles(int verticalScrollPos, int webViewHeight, int actualHeight) {
        float pixelTrigger = (loadNextArticleHeightTrigger)* webView.getScale();
        if (verticalScrollPos + webViewHeight >= actualHeight - pixelTrigger) {
            System.out.println("DOWNLOADING: " + downloading);
            System.out.println("WEB VIEW LOADING: " + webViewLoading);
            System.out.println("ARTICLE INDEX: " + articleIndex);
            System.out.println("ARTICLES SIZE: " + articles.size());
            System.out.println("NEXT URLS SIZE: " + nextUrls.size());
            // All three gates must be open: no pending request, no load or recent append, and
            // infinite scroll still allowed by the last article.
            if (!downloading && !webViewLoading && !disableInfiniteScroll) {
                downloading = true;
                System.out.println("bottom reached");
                // articleIndex moves first, so from here on it names the article about to be
                // appended, and its ids and script variables use the new value.
                articleIndex++;
                // With three next URLs, articles 1 and 2 are appended inline. At the third trigger
                // articleIndex equals 3, the size of nextUrls, so the branch below appends a card
                // linking the last next URL instead of article 3.
                if (articleIndex < articles.size() && articleIndex != nextUrls.size()) {
                    Article article = articles.get(articleIndex);
                    // update articleIndex variable in javascript
                    String updateArticleIndexScript = "articleIndex = '" + articleIndex +"';";
                    // evaluateJavascript exists from KitKat on; older versions run the same
                    // statement as a javascript: URL. This updates the page's global articleIndex
                    // before the new markup is added.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                        webView.evaluateJavascript(updateArticleIndexScript, null);
                    } else {
                        webView.loadUrl("javascript:" + updateArticleIndexScript);
                    }
                    // append html, then allow loading again after delay
                    webViewLoading = true;
                    // The article's HTML is generated with the new articleIndex and then injected
                    // at the end of the body.
                    String html = generateHTMLForArticle(article);
                    addArticleHTML(html);
                    // The Handler is created on the main thread, so the flag clears there one
                    // second later, allowing at most one append per second.
                    new Handler().postDelayed(new Runnable() {
                        public void run() {
                            webViewLoading = false;
                        }
                    }, 1000);
                    // The appended article decides whether the chain continues. When it disables
                    // infinite scroll, no further request is made, and the gate above stays
                    // closed.
                    disableInfiniteScroll = article.isDisableInfiniteScroll();
                    if (!disableInfiniteScroll) {
                        nextUrlIndex++;
                        // Builds the URL from carbon_url_prefix, the initial URL's host and the
                        // relative path, the same way the first pre-fetch does.
                        if (!nextUrls.isEmpty() && nextUrlIndex < nextUrls.size()) {
                            String nextURL = nextUrls.get(nextUrlIndex).getUrl();
                            Uri url = Uri.parse(initialArticleURL);
                            if (url.getHost() != null) {
                                downloadArticle(getResources().getString(R.string.carbon_url_prefix) + url.getHost() + nextURL);
                            }
                        }
                    }
                } else if (articleIndex == nextUrls.size()) {
                    // downloading stays true after the card, since no request follows it, so no
                    // further scroll appends anything.
                    addNextArticleHTML();
                }
            }
        }
    }

    /**
     * Chrome client for this page. It runs the file pickers of embedded upload forms and shows
     * fullscreen video as a custom view over the content.
     */
    private class MyWebChromeClient extends WebChromeClient {
        /**
         * Full-size layout used for both the black container and the fullscreen video view.
         */
        FrameLayout.LayoutParams LayoutParameters = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        protected void openFileChooser(ValueCallback uploadMsg, String acceptType)
        {
            mUploadMessage = uploadMsg;
            Intent i = new Intent(Intent.ACTION_GET_CONTENT);
            i.addCategory(Intent.CATEGORY_OPENABLE);
            i.setType("image/*");
            startActivityForResult(Intent.createChooser(i,"File Browser"), FILECHOOSER_RESULTCODE);
        }

        // For Android >= 5.0
        public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, WebChromeClient.FileChooserParams fileChooserParams) {
            // Any callback still waiting from an earlier chooser is answered with null first, so
            // the WebView never holds two open callbacks.
            if (uploadMessage != null) {
                uploadMessage.onReceiveValue(null);
                uploadMessage = null;
            }
            uploadMessage = filePathCallback;
            // The platform builds the picker intent from the form's accept types.
            Intent intent = fileChooserParams.createIntent();
            try {
                // The result comes back through onActivityResult with REQUEST_SELECT_FILE.
                startActivityForResult(intent, REQUEST_SELECT_FILE);
            } catch (ActivityNotFoundException e) {
                // With no picker app, the callback is dropped and false is returned, which tells
                // the WebView that no result will come.
                uploadMessage = null;
                Toast.makeText(getActivity().getApplicationContext(), "Cannot Open File Chooser", Toast.LENGTH_LONG).show();
                return false;
            }
            // True means the callback will be answered later, in onActivityResult.
            return true;
        }

        // legacy file chooser callback
        public void openFileChooser(ValueCallback<Uri> valueCallback, String acceptType, String capture)
        {
            // Three-argument legacy overload; same behaviour as the other two.
            mUploadMessage = valueCallback;
            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.setType("image/*");
            startActivityForResult(Intent.createChooser(intent,"File Browser"), FILECHOOSER_RESULTCODE);
        }

        // legacy file chooser callback
        protected void openFileChooser( ValueCallback<Uri> uploadMsg ) {
            // One-argument legacy overload; same behaviour, with a different chooser title.
            mUploadMessage = uploadMsg;
            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.setType("image/*");
            startActivityForResult(Intent.createChooser(intent, "File Chooser"), FILECHOOSER_RESULTCODE);
        }

        /**
         * Shows fullscreen video: the video view is wrapped in a black full-size frame added to
         * the content view. Only one custom view can exist, so a second request is turned down at
         * once through its own callback.
         */
        public void onShowCustomView(View view, WebChromeClient.CustomViewCallback callback)
        {
            // if a view already exists then immediately terminate the new one
            if (mCustomView != null) {
                callback.onCustomViewHidden();
                return;
            }

            // The content view is looked up on each call, since parentView is fixed for the
            // fragment's life.
            mContentView = parentView.findViewById(R.id.contentView);
            mCustomViewContainer = new FrameLayout(getActivity());
            mCustomViewContainer.setLayoutParams(LayoutParameters);
            mCustomViewContainer.setBackgroundResource(android.R.color.black);
            view.setLayoutParams(LayoutParameters);
            mCustomViewContainer.addView(view);
            // Stored so onHideCustomView can remove exactly this view and notify the WebView.
            mCustomView = view;
            mCustomViewCallback = callback;
            mCustomViewContainer.setVisibility(View.VISIBLE);
            mContentView.addView(mCustomViewContainer);
        }

        /**
         * Undoes onShowCustomView and returns early when nothing is showing. mCustomView is
         * cleared before the WebView is notified, so later calls, including the one from onStop,
         * see no view.
         */
        @Override
        public void onHideCustomView() {
            if (mCustomView == null) {
                return;
            }

            // Hide the custom view.
            mCustomView.setVisibility(View.GONE);

            // Remove the custom view from its container.
            mCustomViewContainer.removeView(mCustomView);
            mCustomView = null;
            mCustomViewContainer.setVisibility(View.GONE);

            // notify the WebView that hiding has completed
            mCustomViewCallback.onCustomViewHidden();

            // Show the content view.
            mContentView.removeView(mCustomViewContainer);
        }
    }

    /**
     * Intercepts every navigation the page starts. Custom schemes run native features, phone,
     * mail, SMS and ad-click links go to outside apps, and anything else goes through
     * Utility.deepLink. Returning true stops the WebView from leaving the generated document.
     */
    private WebViewClient webClient = new WebViewClient() {

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            System.out.println(url);
            Uri uri;
            String articleURL = "";
            if (url.startsWith("gallery://")) {
                uri = Uri.parse(url);
                if (uri.getQueryParameter("url") != null) {
                    articleURL = uri.getQueryParameter("url");
                    int portraitMode = (uri.getQueryParameter("portraitmode") != null ) ? Integer.valueOf(uri.getQueryParameter("portraitmode")) : 0;
                    int soloMode = (uri.getQueryParameter("solomode") != null ) ? Integer.valueOf(uri.getQueryParameter("solomode")) : 0;
                    int currentPage = (uri.getQueryParameter("index") != null ) ? Integer.valueOf(uri.getQueryParameter("index")) : 0;
                    // A galleryindex parameter is added to the gallery URL with '&', to be sent
                    // along to the API.
                    if (uri.getQueryParameter("galleryindex") != null) {
                        articleURL += "&galleryindex=" + uri.getQueryParameter("galleryindex");
                    }
                    playGallery(articleURL, portraitMode, soloMode, currentPage);
                }
            } else if (url.startsWith("mediapoll://")) {
                uri = Uri.parse(url);
                // The vote runs only when all five parameters are present; otherwise the tap is
                // ignored.
                if (uri.getQueryParameter("answer_id") != null && uri.getQueryParameter("poll_id") != null && uri.getQueryParameter("post_id") != null && uri.getQueryParameter("density") != null && uri.getQueryParameter("article_url") != null) {
                    String answerId = uri.getQueryParameter("answer_id");
                    String pollId = uri.getQueryParameter("poll_id");
                    String postId = uri.getQueryParameter("post_id");
                    String density = uri.getQueryParameter("density");
                    String articleURLMediaPoll = uri.getQueryParameter("article_url");
                    voteMediaPoll(answerId, pollId, postId, density, articleURLMediaPoll);
                }
            } else if (url.startsWith("pano://")) {
                uri = Uri.parse(url);
                if (uri.getQueryParameter("image") != null) {
                    String imageURL = uri.getQueryParameter("image");
                    openPano(imageURL);
                }
            } else if (url.startsWith("tel:")) {
                // tel:, mailto: and sms: open the matching outside app. A failure, such as no app
                // to handle it, is only printed.
                try {
                    Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
                    startActivity(intent);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if (url.startsWith("mailto:")) {
                try {
                    Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse(url));
                    startActivity(intent);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if (url.startsWith("sms:")) {
                try {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    startActivity(intent);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if (url.contains("doubleclick.net") || url.contains("googleadservices")) {
                // URLs containing these ad-serving host fragments are ad clicks, and they open in
                // an outside viewer rather than inside the app.
                try {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    startActivity(intent);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                // Every other URL goes through the app's deep-link routing, along with originName
                // and originUrl for referral tracking.
                Utility.deepLink(url, "", (MainActivity) getActivity(), realm, originName, originUrl);
            }
            // Always true, so the WebView never navigates on its own.
            return true;
        }

        @Override
        public void onLoadResource(WebView view, String url) {
        }

        // A whole-document load blocks infinite-scroll appends until onPageFinished.
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            webViewLoading = true;
            System.out.println("PAGE STARTED");
        }

        // After a real page load, adds the in-article video player, but only when ads are shown,
        // video ads are enabled and the stored SiteInfo has a player id. The placeholder page is
        // left out by comparing against its asset base URL.
        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            webViewLoading = false;
            System.out.println("PAGE FINISHED");
            if (!url.equals("file:///android_asset/") && !BrandedApplication.getContext().isAdsHidden() && BrandedApplication.getContext().isInArticleVideoAdEnabled()) {
                SiteInfo siteInfo = realm.where(SiteInfo.class).findFirst();
                if (siteInfo != null && !siteInfo.getPrimisId().isEmpty()) {
                    System.out.println("PRIMIS LOADED");
                    // A refresh or reload finishes another page, so the old player is removed
                    // before a new one is made.
                    if (primisPlayer != null) {
                        primisPlayer.remove();
                    }
                    primisPlayer = new PrimisPlayer(BrandedApplication.getContext());
                    ArrayList<PrimisPlayer.param> primisConfigParams = new ArrayList<>();

                    // The player gets the placement id, this WebView, the scroll interface added
                    // in setupWebView and a fixed extra parameter string. add() then creates the
                    // ad and links it to the WebView.
                    PrimisPlayer.param primisPlacementIdParam = new PrimisPlayer.param("placementId", siteInfo.getPrimisId());
                    PrimisPlayer.param primisAppParam = new PrimisPlayer.param("isInWebViewApp", webView);
                    PrimisPlayer.param primisJSInterfaceParam = new PrimisPlayer.param("hostAppWebViewJSScrollInterface", primisJSInterface);
                    PrimisPlayer.param primisAdditionalParams = new PrimisPlayer.param("additionalParams", "appBundleId=com.quarotor.mycountry955");
                    primisConfigParams.add(primisPlacementIdParam);
                    primisConfigParams.add(primisAppParam);
                    primisConfigParams.add(primisJSInterfaceParam);
                    primisConfigParams.add(primisAdditionalParams);
                    primisPlayer.setConfig(primisConfigParams);
                    primisPlayer.add(); //ad creation and linking to the webview
                }
            }
        }
    };

    /**
     * Forces the WebView to scroll only vertically and blocks pinch zoom.
     */
    public class WebViewTouchListener implements View.OnTouchListener {

        /**
         * X position of the last ACTION_DOWN. Later move, up and cancel events are moved back onto
         * it.
         */
        private float downX;
        /**
         * With several pointers the event is consumed, so pinch gestures never reach the WebView.
         * For one pointer the X is pinned: a down at x = 120 followed by a move to (300, 800) is
         * delivered as (120, 800). Returning false lets the WebView still handle the changed
         * event.
         */
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if (event.getPointerCount() > 1) {
                return true;
            }
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    // remember the x coordinate of the touch down
                    downX = event.getX();
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_MOVE:
                case MotionEvent.ACTION_CANCEL:
                    // keep the x coordinate fixed (prevents horizontal scrolling)
                    event.setLocation(downX, event.getY());
                    break;
            }
            return false;
        }
    }

    private void updateJavascriptPathsForRelease() {
    }

    /**
     * Called just before an article is appended. It records content height minus viewport height,
     * the scroll position at which the old content's end meets the screen bottom, which is where
     * the new article starts entering view. For example, 7875 − 2000 = 5875.
     */
    private void saveArticleOffset() {
        int actualHeight = (int)Math.floor(webView.getContentHeight() * webView.getScale());
        int webViewHeight = webView.getMeasuredHeight();

        int cumulativeHeight = actualHeight - webViewHeight;
        articleContentOffsets.add(cumulativeHeight);
        System.out.println("cumulative article content height is: " + cumulativeHeight);
    }

    /**
     * Copies the first SavedArticle whose url matches requestURLString into a new Article row, in
     * one transaction. Nothing happens when there is no match. A field added to both models needs
     * its own line here.
     */
    private void loadSavedArticle() {

        // determine if we are viewing a saved article (so content can be loaded from saved state)
        RealmResults<SavedArticle> savedArticles = realm.where(SavedArticle.class).equalTo("url", requestURLString).findAll();
        if (savedArticles.size() > 0) {
            System.out.println("*** COPYING FROM SAVED ARTICLE TO REGULAR ARTICLE TABLE");
            SavedArticle article = savedArticles.first();

            realm.beginTransaction();
            Article newArticle = realm.createObject(Article.class);
            newArticle.setTitle(article.getTitle());
            newArticle.setDate(article.getDate());
            newArticle.setDateGMT(article.getDateGMT());
            newArticle.setUrl(article.getUrl());
            newArticle.setId(article.getId());
            newArticle.setPodContent(article.getPodContent());
            newArticle.setPodHeader(article.getPodHeader());
            newArticle.setPodHeaderType(article.getPodHeaderType());
            newArticle.setThumbnail(article.getThumbnail());
            newArticle.setCaption(article.getCaption());
            newArticle.setDfpAdSettings(article.getDfpAdSettings());
            newArticle.setZergnetId(article.getZergnetId());
            newArticle.setCrossPostAttribution(article.getCrossPostAttribution());
            newArticle.setSponsors(article.getSponsors());
            newArticle.setPodFooter(article.getPodFooter());
            newArticle.setFacebookAppId(article.getFacebookAppId());
            newArticle.setAuthors(article.getAuthors());
            newArticle.setDisableInfiniteScroll(article.isDisableInfiniteScroll());
            newArticle.setDisableInArticleAdApp(article.isDisableInArticleAdApp());
            realm.commitTransaction();
        }
    }

    /**
     * Shared entry point for the first load, pull-to-refresh and the ad-free broadcast: it
     * refreshes the on-air data and listen-live view, then downloads the initial URL.
     */
    private void loadContent() {
        // on-air status
        onAirInfo = realm.where(OnAir.class).findAll();
        // Uses the on-air rows just read from Realm. The first response replaces them with fresh
        // ones.
        setupListenLive();

        // The initial URL always takes the first-article path in the response handler, which
        // clears the infinite-scroll state before loading.
        downloadArticle(initialArticleURL);
    }

    /**
     * Downloads one article as JSON. The response handler treats it as the first article when the
     * URL equals initialArticleURL, and as a pre-fetched next article otherwise. Offline, no
     * request is made, and the page is replaced by the no-connection message from
     * generateHTMLForArticle(null). requestURLString always ends up holding the last URL passed
     * in.
     */
    private void downloadArticle(final String articleURL) {
        requestURLString = articleURL;
        if (Utility.isOnline(getActivity())) {
            hasInternet = true;
            // URL to a recent news story using the Carbon API
            System.out.println("downloading " + articleURL);
            // Volley GET. Both listeners are attached to this request; the response decides
            // between rendering, storing for later or handing the URL to another screen.
            BrandedJsonObjectRequest jsObjRequest = new BrandedJsonObjectRequest(getActivity(), Request.Method.GET, articleURL, null,
                    new Response.Listener<JSONObject>() {

                        @Override
                        public void onResponse(JSONObject response) {
                            // Cleared before the attachment check, so a response reaching a
                            // detached fragment still reopens the scroll gate.
                            downloading = false;
                            // With no Realm or no attached activity, the response is dropped.
                            if (realm != null && isAdded()) {
                                try {
                                    // gate carbon json load
                                    boolean process = true;
                                    // carbon is true only for the first article; it tells
                                    // CarbonHelper.parseArticle to parse page-level data such as
                                    // the next URLs.
                                    boolean carbon = false;
                                    // the first article decides which screen handles the url
                                    if (articleURL.equals(initialArticleURL)) {
                                        // The resets below clear the list, offsets, indexes and
                                        // the card flag, so a reload starts infinite scroll over.
                                        // Then options.method picks the screen: get_single and
                                        // get_page are rendered here, get_external opens the web
                                        // screen with true, templates and category or tag methods
                                        // open the category screen, and any other method opens the
                                        // web screen with false.
                                        carbon = true;
                                        // a reload starts the infinite scroll over, as the first load did
                                        articles.clear();
                                        articleContentOffsets.clear();
                                        articleContentOffsets.add(0);
                                        articleIndex = 0;
                                        nextUrlIndex = 0;
                                        currentArticleIndex = -1;
                                        nextArticleLinkAdded = false;
                                        if (response.has("options")) {
                                            JSONObject options = response.getJSONObject("options");
                                            if (options.has("method")) {
                                                String method = options.getString("method");
                                                if (method.equals("get_single") || method.equals("get_page")) {
                                                    process = true;
                                                } else if (method.equals("get_external")) {
                                                    Utility.closeScreenAndOpenWebScreen(articleURL, (MainActivity)getActivity(), true);
                                                    process = false;
                                                } else if (method.equals("get_single_ts_template") || CarbonHelper.isPageCategoryOrTag(method)) {
                                                    Utility.closeScreenAndOpenCategoryScreen(articleURL, (MainActivity)getActivity());
                                                    process = false;
                                                } else {
                                                    Utility.closeScreenAndOpenWebScreen(articleURL, (MainActivity)getActivity(), false);
                                                    process = false;
                                                }
                                            } else {
                                                // something weird happened
                                                Utility.closeScreenAndOpenWebScreen(articleURL, (MainActivity)getActivity(), false);
                                                // An options object without a method also hands the
                                                // URL to the web screen. A response without options
                                                // at all is still rendered here.
                                                process = false;
                                            }
                                            if (options.has("gitHash")) {
                                                // Recorded before the base HTML is built, so the
                                                // component CSS and JS URLs carry it.
                                                gitHash = options.getString("gitHash");
                                            }
                                        }
                                    }
                                    if (process) {
                                        // The parsed article is appended to the end of articles in
                                        // both cases. A next article is only stored here and stays
                                        // off the page until a scroll trigger appends it.
                                        Article article = CarbonHelper.parseArticle(response, carbon, nextUrls, getActivity());
                                        articles.add(article);
                                        // First article only: on-air data, listen-live view,
                                        // save-button state and the infinite-scroll flag are set
                                        // before the whole document is written.
                                        if (carbon) {
                                            onAirInfo = CarbonHelper.parseOnAirInfo(response, realm);
                                            currentArticle = article;
                                            setupListenLive();
                                            updateSaveArticleButton();
                                            disableInfiniteScroll = article.isDisableInfiniteScroll();
                                            loadBaseHTML(article);
                                            // The load itself sets webViewLoading through
                                            // onPageStarted and onPageFinished. This delayed clear
                                            // also opens the gate one second after the base HTML
                                            // is handed to the WebView.
                                            new Handler().postDelayed(new Runnable() {
                                                public void run() {
                                                    webViewLoading = false;
                                                }
                                            }, 1000);
                                            // pre-fetch next article
                                            if (!nextUrls.isEmpty() && !article.isDisableInfiniteScroll()) {
                                                // The first pre-fetch uses entry 0; loadMoreArticles
                                                // later moves nextUrlIndex on from there.
                                                // downloading is set before the request, so no
                                                // scroll append starts in between.
                                                String nextURL = nextUrls.get(0).getUrl();
                                                if (nextURL != null) {
                                                    Uri url = Uri.parse(initialArticleURL);
                                                    if (url.getHost() != null) {
                                                        downloading = true;
                                                        downloadArticle(getResources().getString(R.string.carbon_url_prefix) + url.getHost() + nextURL);
                                                    }
                                                }
                                            }
                                        }
                                    }
                                } catch (JSONException e) {
                                    // try loading as third party web link
                                    e.printStackTrace();
                                    // Unparseable JSON on the initial URL sends it to the web
                                    // screen. For a next article the failure is only printed.
                                    System.out.println("JSON is nil");
                                    if (articleURL.equals(initialArticleURL)) {
                                        Utility.closeScreenAndOpenWebScreen(articleURL, (MainActivity)getActivity(), false);
                                    }
                                }
                            }
                        }
                    }, new Response.ErrorListener() {

                // Redirect statuses 301, 302 and 303 do not close the screen. Any other failure of
                // the initial URL, including one with no network response, where the status stays
                // 0, closes it once thanks to the closing flag. Failures of next-article requests
                // are only logged.
                @Override
                public void onErrorResponse(VolleyError error) {
                    if (isAdded()) {
                        int statusCode = 0;
                        if (error.networkResponse != null) {
                            statusCode = error.networkResponse.statusCode;
                        }
                        if (articleURL.equals(initialArticleURL) && 301 != statusCode && 302 != statusCode && 303 != statusCode && !closing) {
                            closing = true;
                            Utility.closeScreenAndOpenWebScreen(articleURL, (MainActivity)getActivity(), false);
                        }
                        VolleyLog.e("Error: ", error.getMessage());
                        System.out.println(error);
                    }
                }
            });
            // Access the Queue object through your Singleton class and add the Request to the RequestQueue.
            VolleySingleton.getInstance(getActivity()).addToRequestQueue(jsObjRequest);
        } else {
            // Remembered for generateHTMLForArticle, which shows the no-connection heading when
            // this is false and the article is null.
            hasInternet = false;
            System.out.println("no internet");
            String html = generateHTMLForArticle(null);
            // Loaded with the article host as base, the same as a normal article page.
            webView.loadDataWithBaseURL(getString(R.string.carbon_url_prefix) + domain, html, "text/html", "utf-8", null);
        }
    }

    /**
     * Writes the whole document for the first article: head with viewport, stylesheets, inline CSS
     * and the shared scripts, then the body holding that article's HTML. Later articles are
     * appended into this same document, so the scripts defined here must suit all of them. Does
     * nothing while detached.
     */
    private void loadBaseHTML(Article article) {
        if (isAdded()) {
            DisplayMetrics displayMetrics = getActivity().getResources().getDisplayMetrics();
            float pixelDensity = getActivity().getResources().getDisplayMetrics().density;

            // get device width from pixels to dp
            int width = displayMetrics.widthPixels;
            // The height is 2/3 of the screen width in dp. applyDimension turns it into device
            // pixels, which are then divided back by the density. At 1080 px and density 2.625:
            // 411.4 dp wide, 274 dp tall, 719 px, and 719 / 2.625 gives 273. imageHeight therefore
            // ends up in CSS pixels.
            float dpWidth = width / pixelDensity;
            // image height is 2/3 of the width in dp
            int heightDP = (int) ((dpWidth * 200) / 300);
            imageHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                    heightDP,
                    getActivity().getResources().getDisplayMetrics());
            imageHeight = (int) (imageHeight / pixelDensity);
            // Device pixels, used as the width resize parameter on image URLs.
            imageWidth = displayMetrics.widthPixels;

            // recalculate ts3 font size (if streaming state)
            String fontSize = "15px";
            // The larger size applies only when the app is a streaming app and the station is on
            // air.
            if (streamingApp && onAir) {
                fontSize = "53px";
            }

            // desktop article width (for calculating fit to body right side)
            boolean tablet = getResources().getBoolean(R.bool.isTablet);
            // 50 on phones and 90 on tablets, then +10 here and −10 where it is passed to
            // generateCSS, so the CSS receives 50 or 90.
            int articleWidth = 50;
            if (tablet) {
                articleWidth = 90;
            }
            articleWidth += 10;

            // re-create DFP targeting path
            String dfpPath = Utility.buildDFPPath("", getActivity());
            // The base path drops its "/brandedApp/" part for the DFP page script. The articles
            // path feeds the reveal-ad logic.
            dfpPath = dfpPath.replace("/brandedApp/", "");
            String dfpPathArticle = Utility.buildDFPPath("articles", getActivity());

            // create html
            String html = "<!doctype html><html>";

            // head
            html += "<head><meta name='viewport' content='width=device-width, initial-scale=1.0, maximum-scale=1.0, user-scalable=no' />";
            // The page loads the global stylesheet first, then the web fonts, then every component
            // stylesheet from the article host.
            html += "<link rel='stylesheet' id='ts3-css' href='" + cssURL + "?date=" + cssCacheBusting + "' type='text/css' media='all' />";
            html += "<link rel='stylesheet' href='https://fonts.googleapis.com/css?family=Roboto:400,500,700,300|Roboto+Condensed:300,400,700'>";
            // Each component path is joined as prefix + domain + path + &v=gitHash. Inline CSS
            // from CarbonHelper.generateCSS comes after them.
            html += "<link rel='stylesheet' href='" + getString(R.string.carbon_url_prefix) + domain + formFadeCSSURL + "&v=" + gitHash  + "'>";
            html += "<link rel='stylesheet' href='" + getString(R.string.carbon_url_prefix) + domain + gravityFormCSSURL + "&v=" + gitHash  + "'>";
            html += "<link rel='stylesheet' href='" + getString(R.string.carbon_url_prefix) + domain + easyEntryCSSURL + "&v=" + gitHash  + "'>";
            html += "<link rel='stylesheet' href='" + getString(R.string.carbon_url_prefix) + domain + newsletterCSSURL + "&v=" + gitHash  + "'>";
            html += "<link rel='stylesheet' href='" + getString(R.string.carbon_url_prefix) + domain + podcastPlayerCSSURL + "&v=" + gitHash  + "'>";
            html += "<link rel='stylesheet' href='" + getString(R.string.carbon_url_prefix) + domain + sweepsCSSURL + "&v=" + gitHash  + "'>";
            html += "<link rel='stylesheet' href='" + getString(R.string.carbon_url_prefix) + domain + customCSSURL + "&v=" + gitHash  + "'>";
            html += "<style type='text/css'>" + CarbonHelper.generateCSS(fontSize, imageHeight, linkColor, articleWidth - 10, getActivity()) + "</style>";
            // scripts
            html += "<script src='" + reactJSURL + "?v=" + gitHash + "'></script>";
            // no DFP scripts when ads are hidden
            if (!BrandedApplication.getContext().isAdsHidden()) {
                // Page-level ad setup that the per-article slots in generateHTMLForDFPAd and
                // generateHTMLForGalleryAd rely on.
                html += CarbonHelper.generateJavascriptForDFP(domain, dfpPath);
            }
            // Always included, ads or not, since every lazy image in the body depends on it.
            html += CarbonHelper.generateJavascriptForLazyLoadingImages();
            // youtube player state: players requested before the iframe api is ready are queued
            html += "<script>var youTubeIFrameAPIReady = false;var playerInfoList = [];</script>";
            // The reveal-ad logic and the recommendation widget load only with ads shown. The
            // "zergnet" recommendation gets its config script; any other value, or none, gets the
            // Taboola loader for the initial URL.
            if (!BrandedApplication.getContext().isAdsHidden()) {
                html += CarbonHelper.generateJavascriptForRevealAdLogic(dfpPathArticle, getActivity());

                if (article != null && article.getContentRecommendation() != null && article.getContentRecommendation().equals("zergnet")) {
                    html += "<script>\n" +
                            "   var ZERG = ZERG || {};\n" +
                            "   ZERG.domain = \"" + domain + "\";\n" +
                            "   ZERG.user = 751;\n" +
                            "</script>";
                } else {
                    html += "<script type=\"text/javascript\">\n" +
                            "     window._taboola = window._taboola || [];\n" +
                            "     _taboola.push({article:'auto', url:'" + initialArticleURL + "'});\n" +
                            "     !function (e, f, u, i) {\n" +
                            "          if (!document.getElementById(i)){\n" +
                            "               e.async = 1;\n" +
                            "               e.src = u;\n" +
                            "               e.id = i;\n" +
                            "               f.parentNode.insertBefore(e, f);\n" +
                            "          }\n" +
                            "     }(document.createElement('script'),document.getElementsByTagName('script')[0],\n" +
                            "     'https://cdn.taboola.com/libtrc/publisher_id/mobile-loader.js',\n" +
                            "'tb_mobile_loader_script');\n" +
                            "</script>";
                }
            }

            html += "</head>";

            // body html
            html += "<body>";
            // articleIndex is 0 here, because the response handler reset it just before.
            html += generateHTMLForArticle(article);
            html += "</body></html>";
            // The article host as base lets relative and protocol-relative URLs in the page
            // resolve against the article's site. This load fires onPageStarted and
            // onPageFinished.
            webView.loadDataWithBaseURL(getString(R.string.carbon_url_prefix) + domain, html, "text/html", "utf-8", null);

            // screen view tracking
            if (article != null) {
                // The first article is tracked here as a STANDARD view. Scrolled-in articles are
                // tracked as SCROLL_NEW in articleChanged.
                Analytics.getInstance(getActivity()).trackFirebaseScreenViewEvent(Analytics.ScreenType.ARTICLE, analyticsScreenClass, Analytics.getInstance(getActivity()).getArticleUrl(article), Analytics.ArticleViewType.STANDARD, article, getActivity(), referrerName, referrerUrl);
            }
        }
    }

    /**
     * Three outcomes: the no-connection heading when offline with no article, the article's pod
     * content plus its footer when it has any, and an empty string otherwise, for example for a
     * null article while online.
     */
    private String generateHTMLForArticle(Article article) {
        String html = "";
        if (article == null && !hasInternet) {
            System.out.println("the article is nil!");
            html += "<h1 class='article'>No Internet Connection</h1>";
        } else if (article != null && article.getPodContent() != null) {
            html = generateHTMLForPodContent(article.getPodContent(), false, article);
            html = addArticleFooter(html, article);
        }
        return html;
    }

    /**
     * Turns a JSON array of {type, data} items into HTML, one switch case per item type. It calls
     * itself for footer pod content and for non-image pod headers, with isFooter true, so nested
     * calls never write a second header. Input that is not an array yields "". Items lacking type
     * or data are skipped, unknown types add nothing, and any JSON or encoding error stops the
     * loop and returns what was built so far.
     */
    private String generateHTMLForPodContent(String podContent, boolean isFooter, Article article) {
        String html = "";
        try {
            // Peeks at the first value to tell an array from an object before parsing.
            Object json = new JSONTokener(podContent).nextValue();
            if (json instanceof JSONArray) {
                JSONArray itemsArray = new JSONArray(podContent);
                for (int i = 0; i < itemsArray.length(); i++) {
                    JSONObject obj = itemsArray.getJSONObject(i);
                    if (obj.has("type") && obj.has("data")) {
                        String type = obj.getString("type");
                        JSONObject data = obj.getJSONObject("data");
                        // article header
                        if (i == 0 && !isFooter) {
                             // The header goes in only when item 0 has both type and data. If item
                             // 0 lacks either, the article gets no header.
                             html = addArticleHeader(html, article);
                        }
                        switch (type) {
                            // List posts. Items are numbered unless index_display is "hide", and
                            // the "media-poll" layout turns them into voting cards inside a ul.
                            // Optional intro contents come first and footer pod content last.
                            case "singlePostList":
                                if (data.has("items")) {
                                    JSONArray items = data.getJSONArray("items");
                                    if (data.has("initialListPostContents")) {
                                        html += "<div id='initialListPostContents'>" + data.getString("initialListPostContents") + "</div>";
                                    }
                                    // numbered display
                                    boolean numberedDisplay = true;
                                    if (data.has("index_display")) {
                                        // Only the exact value "hide" turns numbering off.
                                        numberedDisplay = data.getString("index_display").equals("hide") ? false : true;
                                    }
                                    // media poll?
                                    boolean mediaPoll = false;
                                    // A media-poll layout also turns numbering off, whatever
                                    // index_display says.
                                    boolean hasLayout = data.has("layout");
                                    if (hasLayout) {
                                        String layout = data.getString("layout");
                                        if (layout.equals("media-poll")) {
                                            numberedDisplay = false;
                                            html += "<ul class='media-poll'>";
                                            mediaPoll = true;
                                        }
                                    }

                                    // Poll-wide values copied into every vote URL. Missing keys
                                    // leave empty strings.
                                    String post_id = "";
                                    String poll_id = "";
                                    String density = "";
                                    if (data.has("post_id")) {
                                        post_id = data.getString("post_id");
                                    }
                                    if (data.has("poll_id")) {
                                        poll_id = data.getString("poll_id");
                                    }
                                    if (data.has("density")) {
                                        density = data.getString("density");
                                    }

                                    // Each item becomes either a poll card or a list container,
                                    // depending on the layout chosen above.
                                    for (int j = 0; j < items.length(); j++) {
                                        JSONObject item = items.getJSONObject(j);

                                        if (mediaPoll) {
                                            // A poll card needs all five fields; any item missing
                                            // one is skipped.
                                            if (item.has("answer_id") && item.has("image_src") && item.has("title") && item.has("desc1") && item.has("desc2")) {
                                                // Square thumbnail 40% of screen width; at 1080 px
                                                // the request asks for 432 × 432 with zc=1.
                                                int imageSize = (int) (imageWidth * 0.4);
                                                String answer_id = item.getString("answer_id");
                                                html += "<li>";
                                                html += "<figure>";
                                                html += "<image src='" + item.getString("image_src") + "?w=" + imageSize + "&h=" + imageSize + "&zc=1&s=0&a=t&q=89' />";
                                                html += "</figure>";
                                                html += "<section>";
                                                html += "<h3>";
                                                html += item.getString("title");
                                                html += "</h3>";
                                                html += "<div class='description'>";
                                                html += "<span class='desc1'>" + item.getString("desc1") + "</span>";
                                                html += "<span class='desc1'>" + item.getString("desc2") + "</span>";
                                                html += "</div>";
                                                html += "<p><button onclick='location.href=\"mediapoll://?answer_id=" + answer_id + "&poll_id=" + poll_id + "&post_id=" + post_id + "&density=" + density + "&article_url=" + article.getUrl() + "\" 'class='article'>VOTE</button></p>";
                                                html += "</section>";
                                                html += "</li>";
                                            }
                                        } else {
                                            // An item without an index produces an empty
                                            // container. Description, links and media are written
                                            // only when the item also has a title.
                                            html += "<div class='listPostContainer'>";
                                            if (item.has("index")) {
                                                String index = item.getString("index");
                                                if (numberedDisplay) {
                                                    html += "<div class='listPostNumber'>" + index + "</div>";
                                                }
                                                html += "<div class='listPostTitleContainer'>";
                                                if (item.has("title")) {
                                                    html += "<h2>" + item.getString("title") + "</h2>";
                                                    if (item.has("subtitle")) {
                                                        html += "<h3>" + item.getString("subtitle") + "</h3>";
                                                    }
                                                    html += "</div>";
                                                    if (item.has("desc")) {
                                                        String desc = item.getString("desc");
                                                        if (!desc.isEmpty()) {
                                                            html += "<p class='listPostDescription'>" + desc + "</p>";
                                                        }
                                                    }
                                                    // link items
                                                    if (item.has("link_items")) {
                                                        // Each link needs both label and url; incomplete
                                                        // entries are skipped.
                                                        JSONArray linkItems = item.getJSONArray("link_items");
                                                        for (int m = 0; m < linkItems.length(); m++) {
                                                            JSONObject link = linkItems.getJSONObject(m);
                                                            if (link.has("label") && link.has("url")) {
                                                                String label = link.getString("label");
                                                                String url = link.getString("url");
                                                                html += "<p class='listPostDescription'><a href='" + url + "'>" + label + "</a></p>";
                                                            }
                                                        }
                                                    }
                                                    // media?
                                                    if (item.has("media_type")) {
                                                        // Video items insert their embed HTML as given.
                                                        // Image items use a lazy placeholder, and only when
                                                        // image is an object with datasrc; optJSONObject
                                                        // gives null otherwise.
                                                        String mediaType = item.getString("media_type");
                                                        if (mediaType.equals("video")) {
                                                            if (item.has("media_video_embed")) {
                                                                html += "<p>" + item.getString("media_video_embed") + "</p>";
                                                            }
                                                        } else if (mediaType.equals("image")) {
                                                            if (item.has("image")) {
                                                                JSONObject imageObject = item.optJSONObject("image");
                                                                if (imageObject != null && imageObject.has("datasrc")) {
                                                                    html += "<p class='full-width' style='text-align: center;'><img class='lazy' src='" + loadingImageURL + "' data-src='" + imageObject.getString("datasrc") + "' /></p>";
                                                                }
                                                            }
                                                        }
                                                    }
                                                }
                                            }
                                            html += "</div>";
                                        }
                                    }
                                    if (mediaPoll) {
                                        html += "</ul>";
                                    }
                                    // Footer content is rendered by a recursive call with isFooter
                                    // true, under an optional heading.
                                    if (data.has("footerPodContent")) {
                                        if (data.has("footer_title") && !data.getString("footer_title").isEmpty()) {
                                            html += "<h2>" + data.getString("footer_title") + "</h2>";
                                        }
                                        Object fields = data.get("footerPodContent");
                                        html += generateHTMLForPodContent(fields.toString(), true, article);
                                    }
                                }
                                break;
                            // A full-width lazy image resized to the screen width. GIF URLs are
                            // used unchanged, without resize parameters.
                            case "singlePostImage":
                                if (data.has("url")) {
                                    String url = data.getString("url");
                                    String urlSA = url + "?w=" + imageWidth + "&a=t&q=80";
                                    if (url.endsWith(".gif")) {
                                        urlSA = url;
                                    }
                                    String href = "";
                                    boolean href_exists = false;
                                    if (data.has("href")) {
                                        if (data.getString("href") != null) {
                                            if (!data.getString("href").isEmpty()) {
                                                href_exists = true;
                                                href = data.getString("href");
                                            }
                                        }
                                    }
                                    String showCustomPhotoScreen = "";
                                    if (!href_exists) {
                                        showCustomPhotoScreen = "onclick='location.href=\"gallery://?url=" + url + "&solomode=1\"'";
                                    }
                                    html += "<p class='full-width' style='text-align: center;'>";
                                    if (href_exists) {
                                        html += "<a href=\"" + href + "\">";
                                    }
                                    html += "<img class='lazy'" + showCustomPhotoScreen + " style='width: 100%;' src='" + loadingImageURL + "' data-src='" + urlSA + "' />";
                                    if (href_exists) {
                                        html += "</a>";
                                    }
                                    // The caption text is placed under the image as given.
                                    if (data.has("caption")) {
                                        String imageCaption = data.getString("caption");
                                        html += "<br /><span style='font-size: 12px; color: #5b5b5b; line-height: 1.2em; display: inline-block; padding-top: 5px; padding-left: 15px; padding-right: 15px;'>" + imageCaption + "</span>";
                                    }
                                    html += "</p>";
                                }
                                break;
                            // Plain full-width image with no lazy loading and no resize
                            // parameters.
                            case "singlePostFlash":
                                if (data.has("url")) {
                                    String url = data.getString("url");
                                    html += "<p class='full-width'><img style='width: 100%;' src='" + url + "' /></p>";
                                }
                                break;
                            // Both types carry ready-made HTML that is inserted as given. A text
                            // block beginning with an empty non-breaking-space paragraph is
                            // dropped whole.
                            case "singlePostText":
                            case "singlePostOembedProcessed":
                                if (data.has("text")) {
                                    String text = data.getString("text");
                                    // skip text blocks that start with an empty non-breaking space paragraph
                                    if (!text.startsWith("<p>&#xA0;</p>")) {
                                        html += text;
                                    }
                                }
                                break;
                            // Only one of the two ad kinds below goes into the article.
                            case "singlePostInArticleAd":
                                // skip in-article ads when disabled for the article or when ads are hidden
                                if (!article.isDisableInArticleAdApp() && !BrandedApplication.getContext().isAdsHidden()) {
                                    // The video player's placeholder div when video ads are
                                    // enabled; otherwise a DFP mid slot, which closes and reopens
                                    // the mainContent div around itself.
                                    if (BrandedApplication.getContext().isInArticleVideoAdEnabled()) {
                                        html += generateHTMLForPrimisAd();
                                    } else {
                                        html += generateHTMLForDFPAd("mid");
                                    }
                                }
                                break;
                            // YouTube embeds become iframe API players. Other embeds are wrapped
                            // in a paragraph with id oEmbed-<articleIndex>-<item position>.
                            case "singlePostOembed":
                                if (data.has("provider_name") && data.getString("provider_name").equals("YouTube")) {
                                    html += generateHTMLForYouTube(data);
                                } else if (data.has("html")) {
                                    String embedHTML = data.getString("html");
                                    html += "<p id='oEmbed-" + articleIndex + "-" + i + "' class='full-width'>" + embedHTML + "</p>";
                                    if (data.has("provider_name")) {
                                        String providerName = data.getString("provider_name");
                                        // The Facebook SDK script is added once per document, and
                                        // only when the article has an app id. Every Facebook
                                        // embed then asks FB to parse just its own element, if FB
                                        // is already loaded.
                                        if (providerName.equals("Facebook")) {
                                            String facebookAppID = article.getFacebookAppId();
                                            if (facebookAppID != null && !facebookAppID.isEmpty() && !loadedFacebook) {
                                                loadedFacebook = true;
                                                html += CarbonHelper.generateJavascriptForFacebook(facebookAppID);
                                            }
                                            html += "<script type='text/javascript'>";
                                            html += "if( window.FB ){";
                                            html += "     var elem = document.getElementById('oEmbed-" + articleIndex + "-" + i + "');";
                                            html += "     window.FB.XFBML.parse( elem );";
                                            html += "}";
                                            html += "</script>";
                                        }
                                    }
                                }
                                break;
                            case "singlePostNdn":
                                if (data.has("html")) {
                                    html += "<p class='full-width'>" + data.getString("html") + "<div style='height: 50px; margin: 0 0 -50px 0;'></div></p>";
                                }
                                break;
                            // Generic HTML blocks, wrapped full-width.
                            case "singlePostPolldaddy":
                            case "singlePostGeneric":
                            case "singlePostTable":
                                if (data.has("html")) {
                                    html += "<p class='full-width'>" + data.getString("html") + "</p>";
                                }
                                break;
                            // Embedded forms and widgets. Each type maps to a key, a loader
                            // function name, optional wrapper attributes and a bundle script.
                            // formIndex grows before use, so ids start at 1: the second form
                            // anywhere on the page gets an id like gravity-2.
                            case "singlePostGravityform":
                            case "singlePostEasyentry":
                            case "singlePostNewsletter":
                            case "singlePostThebeetreview":
                            case "singlePostPodcastplayer":
                            case "singlePostSocialsweeps":
                                // increase form counter
                                formIndex++;
                                String theType = "";
                                String theClass = "";
                                String theFunc = "";
                                // Most bundles load once per document through their flag. The
                                // newsletter bundle is emitted for every newsletter block.
                                if (obj.getString("type").equals("singlePostGravityform")) {
                                    theType = "gravity";
                                    theFunc = "loadGravityForm";
                                    if (!loadedGravityForm) {
                                        loadedGravityForm = true;
                                        html += "<script src='" + gravityFormJSURL + "?v=" + gitHash + "'></script>";
                                    }
                                } else if (obj.getString("type").equals("singlePostEasyentry")) {
                                    theType = "easyentry";
                                    theFunc = "loadEasyentry";
                                    if (!loadedEasyEntry) {
                                        loadedEasyEntry = true;
                                        html += "<script src='" + easyEntryJSURL + "?v=" + gitHash + "'></script>";
                                    }
                                } else if (obj.getString("type").equals("singlePostNewsletter")) {
                                    theType = "newsletter";
                                    theFunc = "loadNewsletter";
                                    theClass = " class='full-width' style='margin-top: 15px;'";
                                    html += "<script src='" + newsletterJSURL + "?v=" + gitHash + "'></script>";
                                } else if (obj.getString("type").equals("singlePostThebeetreview")) {
                                    theType = "thebeetreview";
                                    theFunc = "loadThebeetreview";
                                    theClass = " class='full-width' style='margin-top: 15px;'";
                                    if (!loadedTheBeetReview) {
                                        loadedTheBeetReview = true;
                                        html += "<script src='" + theBeetReviewJSURL + "?v=" + gitHash + "'></script>";
                                    }
                                } else if (obj.getString("type").equals("singlePostPodcastplayer")) {
                                    theType = "podcastplayer";
                                    theFunc = "loadPodcastPlayer";
                                    theClass = " class='podcast-player-container'";
                                    if (!loadedPodcastPlayer) {
                                        loadedPodcastPlayer = true;
                                        html += "<script src='" + podcastPlayerJSURL + "?v=" + gitHash + "'></script>";
                                    }
                                } else if (obj.getString("type").equals("singlePostSocialsweeps")) {
                                    theType = "sweeps";
                                    theFunc = "loadSweeps";
                                    theClass = " class='social-sweeps-container'";
                                    if (!loadedSweeps) {
                                        loadedSweeps = true;
                                        html += "<script src='" + sweepsJSURL + "?v=" + gitHash + "'></script>";
                                    }
                                }
                                // create json for the form
                                String jsonVars = "{\"json\": {\"response\": {\"options\": {\"env\": \"production\"}}},\"" + theType + "\": {\"type\": \"" + obj.getString("type") + "\",";
                                // pre-populate Sweeps data if has User info cached
                                ParseUser user = ParseUser.getCurrentUser();
                                if (user != null) {
                                    if (obj.getString("type").equals("singlePostSocialsweeps")) {
                                        JSONObject userInfo = new JSONObject();
                                        String name = user.getString("name");
                                        if (name != null) {
                                            userInfo.put("name", user.getString("name"));
                                        }
                                        String email = user.getString("emailAddress");
                                        if (email != null) {
                                            userInfo.put("email", user.getString("emailAddress"));
                                        }
                                        String phone = user.getString("phone");
                                        if (phone != null) {
                                            userInfo.put("phone", user.getString("phone"));
                                        }
                                        String zipcode = user.getString("zip");
                                        if (zipcode != null) {
                                            userInfo.put("zipcode", user.getString("zip"));
                                        }
                                        data.put("userInfo", userInfo);
                                    }
                                }
                                // Finishes the JSON object:
                                // {"json":…,"<key>":{"type":"<type>","data":<data>,"device":"app"}}.
                                jsonVars += "\"data\":" + data.toString() + ",\"device\": \"app\"}}";
                                jsonVars = URLEncoder.encode(jsonVars, "UTF-8");
                                // The page decodes with decodeURIComponent, which leaves '+'
                                // alone, so spaces must be %20: "a b" becomes "a+b", then "a%20b".
                                jsonVars = jsonVars.replace("+", "%20"); // URLEncoder encodes spaces as '+'
                                // The URL-encoded text is pure ASCII, so the default charset of
                                // getBytes does not matter.
                                byte[] jsonData = jsonVars.getBytes();
                                // Base64 keeps quotes and markup out of the single-quoted script
                                // literal. The page reverses the steps with atob, then
                                // decodeURIComponent, then JSON.parse.
                                String base64 = Base64.encodeToString(jsonData, Base64.NO_WRAP);
                                // The target element's id is the type key plus the form counter.
                                html += "<div id='" + theType + "-" + formIndex + "'" + theClass + "></div>";
                                html += "<script type='text/javascript'>";
                                html += "var elemId = '" + theType + "-" + formIndex + "';";
                                html += "var json = JSON.parse(decodeURIComponent(atob('" + base64 + "')));";
                                // Calls the loader at once if its bundle has defined it; otherwise
                                // it polls every 100 ms until the function appears, then calls it
                                // once.
                                html += "(function(w){";
                                html += "if( w." + theFunc + " ){";
                                html += "    w." + theFunc + "( elemId, json );";
                                html += "    }else{";
                                html += "   var t = setInterval(function(){";
                                html += "        if( w." + theFunc + " ){";
                                html += "            clearTimeout( t );";
                                html += "            w." + theFunc + "( elemId, json );";
                                html += "        }";
                                html += "    }, 100 );";
                                html += "}";
                                html += "})(window);";
                                html += "</script>";
                                break;
                            case "singlePostGallery":
                                html += generateHTMLForGallery(data);
                                break;
                            // Audio player. src is preferred over mp3, and the URL goes through
                            // CarbonHelper.parseCarbonURL. An empty title shows no heading.
                            case "singlePostAudio":
                                String title = "";
                                if (data.has("title")) {
                                    title = data.getString("title");
                                }
                                String url = "";
                                if (data.has("src")) {
                                    url = data.getString("src");
                                } else if (data.has("mp3")) {
                                    url = data.getString("mp3");
                                }
                                url = CarbonHelper.parseCarbonURL(url, getActivity());
                                if (!title.isEmpty()) {
                                    html += "<div class='sub-title'><h2>" + title + "</h2></div>";
                                }
                                html += "<p><audio controls style='width: 100%;'><source src='" + url + "' type='audio/mpeg'></audio></p>";
                                break;
                            case "singlePostButton":
                                html += generateHTMLForButton(data, false);
                                break;
                            case "singlePostPano":
                                if (data.has("image")) {
                                    String imageURL = CarbonHelper.parseCarbonURL(data.getString("image"), getActivity());
                                    String imageURLSA = imageURL + "?w=" + imageWidth + "&a=t&q=80";
                                    String imageCaption = "Panorama";
                                    if (data.has("caption") && !data.getString("caption").isEmpty()) {
                                        imageCaption = data.getString("caption");
                                    }
                                    html += "<p class='buttonContainer full-width'><button onclick='location.href=\"pano://?image=" + imageURL + "\"' style='background-image: url(\"";
                                    html += imageURLSA + "\"); width: 100%; min-height: " + imageHeight + "px; background-size: cover; background-repeat: no-repeat; border: none; text-shadow: 0px 1px 2px black;'>";
                                    html += "<img src='" + panoIconURL + "' style='width: 80px; height: 80px;' /><br /><br /><span style='color: white; font-family: \"Roboto Condensed\"; font-size: 15px'>" + imageCaption + "</span>";
                                    html += "</button></p>";
                                }
                                break;
                            // Pull quote inserted as given inside a q element.
                            case "singlePostPullquote":
                                if (data.has("contents")) {
                                    String pullQuote = data.getString("contents");
                                    html += "<q class='pullquote'>" + pullQuote + "</q>";
                                }
                                break;
                        }// end switch
                    } // end if both parts of podcontent were available
                } // end for loop for podcontent array
            } // end if JSONArray
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e1) {
            e1.printStackTrace();
        }
        return html;
    }

    /**
     * Builds one DFP slot for "mid" or "bottom" in the current article. The pos pair is the device
     * size plus 'a' or 'b', followed by the in-article or mid label; a phone bottom slot gets
     * ['320b','midapp320']. The slot reads TSMAdSettingsN and kwsN from addArticleHeader for the
     * same articleIndex, so it must sit after that header in the document.
     */
    private String generateHTMLForDFPAd(String adLocation) {
        String html = "";
        // generate prebid code for DFP line item
        String dfpPath = Utility.buildDFPPath("articles", getActivity());
        // sizes
        String sizes = generateDFPSizes();
        // is this a tablet? Adjust DFP position attributes
        String dfpPos = "320";
        // Tablets use 728-based positions; phones use 320.
        if (getResources().getBoolean(R.bool.isTablet)) {
            dfpPos = "728";
        }
        // mid vs bottom
        if (adLocation.equals("mid")) {
            dfpPos += "a";
        } else if (adLocation.equals("bottom")) {
            dfpPos += "b";
        }
        // targeting
        String pos = additionalDFPTargetingFirst;
        // A bottom slot gets class "dfp-bannerAd dfp-bannerAd-bottom"; a mid slot keeps the plain
        // class.
        String classId = "dfp-bannerAd";
        String prefix = "";
        if (adLocation.equals("mid")) {
            // close the main content div before the mid ad
            prefix = "</div>";
        } else {
            pos = additionalDFPTargetingSecond;
            classId += " " + classId + "-bottom";
        }
        // For a mid slot the prefix closes mainContent and the end reopens it, so the ad sits
        // outside the content column.
        html += prefix;
        // The id dfp-bannerAd-<location>-<articleIndex> matches the refreshSpecificPrebid call
        // that addArticleFooter writes for the same article.
        html += "<div id='div-dfp-bannerAd-" + adLocation + "-" + articleIndex + "' class='" + classId + "'>";
        html += "    <script type='text/javascript'>";
        // The slot is defined only after both the pbjs and googletag command queues run, so the
        // page scripts must already exist in the document.
        html += "        window.pbjs.que.push(function() {";
        html += "            googletag.cmd.push(function() {";
        html += "                var slot = googletag.defineSlot('" + dfpPath + "', " + sizes + ",'div-dfp-bannerAd-" + adLocation + "-" + articleIndex+ "').setTargeting('pos', ['" + dfpPos + "','" + pos + "']).addService(googletag.pubads());";
        html += "                googletag.pubads().set(\"page_url\", \"" + Utility.buildBaseUrl(getActivity()) + "\");";
        html += "                slotIdMap[ 'div-dfp-bannerAd-" + adLocation + "-" + articleIndex + "' ] = slot;";
        // Key-value targeting is set only when the article's settings hold a non-empty kv array.
        html += "                if (TSMAdSettings" + articleIndex + ".adPageSettings.attrs.kv && TSMAdSettings" + articleIndex + ".adPageSettings.attrs.kv.length) {";
        html += "                    slot.setTargeting('kv', TSMAdSettings" + articleIndex + ".adPageSettings.attrs.kv);";
        html += "                }";
        // Location targeting comes from Analytics as a ready-made script fragment, inserted into
        // the slot setup.
        html += Analytics.getInstance(getActivity()).locationTargetingForWebDFP();
        html += "slot.setTargeting('kw', kws" + articleIndex + ");";
        html += "googletag.display('div-dfp-bannerAd-" + adLocation + "-" + articleIndex + "');";
        html += "            });";
        html += "        });";
        html += "    </script>";
        html += "</div>";
        if (adLocation.equals("mid")) {
            html +="<div class='mainContent'>";
        }
        return html;
    }

    private String generateHTMLForAnchoredDFPAd() {
        String html = "";
        String dfpPath = Utility.buildDFPPath("articles", getActivity());
        // sizes
        String sizes;
        String pos;
        // is this a tablet? Adjust DFP position attributes
        if (getResources().getBoolean(R.bool.isTablet)) {
            pos = "728h";
            sizes = "[728, 90]";
        } else {
            pos = "320h";
            sizes = "[320, 50]";
        }
        html += "<div id='dfp-anchored-container'>";
        html += " <div id='dfp-anchored'>";
        html += "    <script type='text/javascript'>";
        html += "        window.pbjs.que.push(function() {";
        html += "            googletag.cmd.push(function() {";
        html += "                var slot = googletag.defineSlot('" + dfpPath + "', " + sizes + ",'dfp-anchored').setTargeting('pos', ['" + pos + "']).addService(googletag.pubads());";
        html += "                googletag.pubads().set(\"page_url\", \"" + Utility.buildBaseUrl(getActivity()) + "\");";
        html += "                slotIdMap[ 'dfp-anchored' ] = slot;";
        html += "                if (TSMAdSettings" + articleIndex + ".adPageSettings.attrs.kv && TSMAdSettings" + articleIndex + ".adPageSettings.attrs.kv.length) {";
        html += "                    slot.setTargeting('kv', TSMAdSettings" + articleIndex + ".adPageSettings.attrs.kv);";
        html += "                }";
        html += Analytics.getInstance(getActivity()).locationTargetingForWebDFP();
        html += "slot.setTargeting('kw', kws" + articleIndex + ");";
        html += "googletag.display('dfp-anchored');";
        html += "            });";
        html += "        });";
        html += "    </script>";
        html += " </div>";
        html += "</div>";
        return html;
    }

    private void refreshAnchoredDFPAd() {
        System.out.println("REFRESHING 320H AD");
        String javascriptCode = "window.pbjs.que.push(function(){ googletag.cmd.push(function() { refreshSpecificPrebid( ['dfp-anchored'] ); }); });";
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            webView.evaluateJavascript(javascriptCode, null);
        } else {
            webView.loadUrl("javascript:" + javascriptCode);
        }

    }

    /**
     * Author block: a round image link, plus the name link when this is the only author. Thumbnail
     * and url go through CarbonHelper.parseCarbonURL. A missing or empty name yields an empty
     * string.
     */
    private String generateHTMLForAuthor(JSONObject obj, boolean multipleAuthors) {
        String html = "";
        try {
            String authorName = "";
            String thumbnail = "";
            String url = "";
            if (obj.has("name")) {
                authorName = obj.getString("name");
            }
            if (obj.has("thumbnail")) {
                thumbnail = obj.getString("thumbnail");
                thumbnail = CarbonHelper.parseCarbonURL(thumbnail, getActivity());
            }
            if (obj.has("url")) {
                url = obj.getString("url");
                url = CarbonHelper.parseCarbonURL(url, getActivity());
            }
            if (!authorName.isEmpty()) {
                // The background image is requested at 300 px width and quality 75.
                html = "<div class='author-image'><a data-image='" + thumbnail + "' href='" + url + "' style='background-image: url(\"" + thumbnail + "?w=300&q=75\")'></a></div>";
                if (!multipleAuthors) {
                    html += "<a class='author' href='" + url + "'>" + authorName + "</a>";
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return html;
    }

    /**
     * The resource text goes into defineSlot as given, so it must be a valid JavaScript size array
     * for the device type.
     */
    private String generateDFPSizes() {
        if (getResources().getBoolean(R.bool.isTablet)) {
            return getResources().getString(R.string.dfp_article_tablet);
        }
        return getResources().getString(R.string.dfp_article_phone);
    }

    /**
     * Appends markup to the end of the live document without reloading. It records the new
     * article's start offset first, unless the final card is being added, then injects the HTML
     * through JavaScript and calls the page's init().
     */
    private void addArticleHTML(String html) {
        try {
            // pre save offset for article
            if (!nextArticleLinkAdded) {
                // Measured before injection, so the content height does not yet include the new
                // article.
                saveArticleOffset();
            }
            // encode the html so it can be passed safely into javascript
            html = URLEncoder.encode(html, "UTF-8");
            // Same encoding as the form data: URL-encode, turn '+' into %20, then Base64, so any
            // markup survives inside a double-quoted script literal.
            html = html.replace("+", "%20"); // URLEncoder encodes spaces as '+'
            byte[] data = html.getBytes();
            String base64 = Base64.encodeToString(data, Base64.NO_WRAP);
            // createContextualFragment is used because scripts in a fragment made this way run
            // when it is inserted, which the appended ad, form and player scripts need.
            html = "var script = decodeURIComponent(atob(\"" + base64 + "\")); "
                    + "var range = document.createRange(), fragment = range.createContextualFragment( script ); "
                    + "document.body.appendChild( fragment ); "
                    + "init();";
            // evaluateJavascript exists from KitKat on; older versions run the same code as a
            // javascript: URL.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                webView.evaluateJavascript(html, null);
            } else {
                webView.loadUrl("javascript:" + html);
            }
        }catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    /**
     * Opens the article element and writes everything above the body: ad-settings variables,
     * internal-ad slot, optional thumbnail, title, byline with date, and the pod header. It ends
     * by opening the mainContent div that addArticleFooter closes.
     */
    private String addArticleHeader(String html, Article article) {
        // location attribute
        String location = "";
        // A URL that cannot be parsed leaves data-location empty.
        try {
            Uri uri = Uri.parse(article.getUrl());
            if (uri != null && uri.getPath() != null) {
                location = uri.getPath();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        html += "<article data-location='" + location + "'>";
        // store targeting var
        String dfpTargeting = (article != null && article.getDfpAdSettings() != null) ? article.getDfpAdSettings() : "";
        // The ad-settings JSON is embedded in a single-quoted script literal and passed to
        // JSON.parse, so newlines are removed and both quote kinds escaped. For example
        // {"a":"it's"} becomes {\"a\":\"it\'s\"}, which the literal turns back into the original
        // text.
        dfpTargeting = dfpTargeting.replace("\n", "");
        dfpTargeting = dfpTargeting.replace("\"", "\\\"");
        dfpTargeting = dfpTargeting.replace("'", "\\'");
        html += "<script type='text/javascript'>";
        html += "var TSMAdSettings" + articleIndex + " = JSON.parse('" + dfpTargeting + "');";
        // Keywords start with the article id and author, then add the kw, catid and genre arrays.
        html += "var kws" + articleIndex + " = [ TSMAdSettings" + articleIndex + ".adPageSettings.attrs.id, TSMAdSettings" + articleIndex + ".adPageSettings.attrs.author ];";
        html += "kws" + articleIndex + " = kws" + articleIndex + ".concat( TSMAdSettings" + articleIndex + ".adPageSettings.attrs.kw, TSMAdSettings" + articleIndex + ".adPageSettings.attrs.catid, TSMAdSettings" + articleIndex + ".adPageSettings.attrs.genre );";
        html += "</script>";
        // internal ads
        if (!BrandedApplication.getContext().isAdsHidden()) {
            // Internal ads, keyed by articleIndex, only while ads are shown.
            html += CarbonHelper.generateJavascriptForInternalAds(article, articleIndex, getActivity());
        }
        // title
        String title = article.getTitle();
        if (uppercaseFonts) {
            title = title.toUpperCase();
        }
        html += "<div class='internal-ads-header' id='internal-ads-header-" + articleIndex + "'></div>";
        // Only the first article shows an image header above the title, with a pulled-up top.
        // Later articles show it after the byline.
        if (articleIndex == 0 && article.getPodHeaderType() != null && (article.getPodHeaderType().equals("singlePostImage") || article.getPodHeaderType().equals("articleThumbnail"))) {
            html += generateHTMLForArticleThumbnail(article, true);
        }
        html += "<h1 class='article'>" + title + "</h1>";
        // write post date
        String postDate = article.getDate();
        // Updated articles get the "Updated: " prefix on their date.
        if (article.isUpdatedDate()) {
            postDate = "Updated: " + postDate;
        }
        // write author(s)
        if (article.getAuthors() != null && !article.getAuthors().isEmpty()) {
            // Authors may be a JSON array or a single object. With several authors only their
            // images are shown. The date is written only inside this block, so an article without
            // authors shows no date.
            try {
                html += "<h2 class='article'>";
                Object json = new JSONTokener(article.getAuthors()).nextValue();
                if (json instanceof JSONArray) {
                    JSONArray authors = new JSONArray(article.getAuthors());

                    if (authors.length() > 0) {
                        boolean moreThanOneAuthor = authors.length() > 1;
                        for (int u = 0; u < authors.length(); u++) {
                            JSONObject authorObj = authors.getJSONObject(u);
                            html += generateHTMLForAuthor(authorObj, moreThanOneAuthor);
                        }
                    }
                } else if (json instanceof JSONObject) {
                    JSONObject authorObj = new JSONObject(article.getAuthors());
                    html += generateHTMLForAuthor(authorObj, false);
                }
                html += "<span style='margin-left: 6px; margin-right: 6px;'>|</span><time>" + postDate + "</time>";
                html += "</h2>";
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // add generic supported article thumbnail || image <figure>
        if (articleIndex != 0 && article.getPodHeaderType() != null && (article.getPodHeaderType().equals("singlePostImage") || article.getPodHeaderType().equals("articleThumbnail"))) {
            // Header types other than image or thumbnail are rendered as pod content, with
            // isFooter true.
            html += generateHTMLForArticleThumbnail(article, false);
        } else if (article.getPodHeaderType() != null && article.getPodHeader() != null && !article.getPodHeaderType().equals("singlePostImage") && !article.getPodHeaderType().equals("articleThumbnail")) {
            // other pod header types are rendered as pod content
            html += generateHTMLForPodContent(article.getPodHeader(), true, article);
        }
        html += "<div class='mainContent'>";
        return html;
    }

    /**
     * Writes everything after the body, in order: footer button, sponsors, internal-ad footer
     * slot, cross-post attribution, the closing of mainContent, recommendation and bottom ad when
     * ads are shown, the divider, the optional blogroll, and finally the closing of the article
     * element.
     */
    private String addArticleFooter(String html, Article article) {
        // Format after-post items: post-button, post-sponsor, post-cross-post-attr, zergnet
        // post-button
        if (article.getPodFooter() != null && !article.getPodFooter().isEmpty()) {
            // The pod footer is used only when it is a JSON object with data; its button is drawn
            // full-width.
            try {
                Object json = new JSONTokener(article.getPodFooter()).nextValue();
                if (json instanceof JSONObject) {
                    JSONObject podFooterObj = new JSONObject(article.getPodFooter());
                    if (podFooterObj.has("data")) {
                        JSONObject podFooterData = podFooterObj.getJSONObject("data");
                        html += generateHTMLForButton(podFooterData, true);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // post-sponsor
        if (article.getSponsors() != null && !article.getSponsors().isEmpty()) {
            // Sponsors render only from a non-empty array. Each entry needs both an image and a
            // link, and the link gets externalParam.
            try {
                Object json = new JSONTokener(article.getSponsors()).nextValue();
                if (json instanceof JSONArray) {
                    JSONArray sponsorsArray = new JSONArray(article.getSponsors());
                    if (sponsorsArray.length() > 0) {
                        html += "<div class='after-post-sponsor'>";
                        html += " <div class='sub-title'><h2>Sponsors</h2></div>";
                        for (int i=0; i< sponsorsArray.length(); i++) {
                            JSONObject obj = sponsorsArray.getJSONObject(i);
                            if (obj.has("imageUrl") && obj.has("link")) {
                                String imageURL = obj.getString("imageUrl");
                                html += "<span class='post-sponsor'><a href='" + obj.getString("link") + externalParam + "'><img src='" + imageURL + "?w=300&q=75' /></a></span>";
                            }
                        }
                        html += "</div>";
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // cross-post-attribution
        html += "<div class='internal-ads-footer' id='internal-ads-footer-" + articleIndex + "'></div>";
        // The cross-post attribution is inserted as given when present.
        if (article.getCrossPostAttribution() != null && !article.getCrossPostAttribution().isEmpty()) {
            html += "<p>" + article.getCrossPostAttribution() + "</p>";
        }
        // close out main content div
        html += "</div>";
        // content recommendation and ads
        if (!BrandedApplication.getContext().isAdsHidden()) {
            // The "zergnet" recommendation script is skipped when the article's id is "-1". Any
            // other recommendation value gets the Taboola script for this article's URL and index.
            if (article.getContentRecommendation().equals("zergnet")) {
                if (!article.getZergnetId().equals("-1")) {
                    html += CarbonHelper.generateJavascriptForZergnet();
                }
            } else {
                html += CarbonHelper.generateJavascriptForTaboola(articleIndex, article.getUrl());
            }
            // generate bottom dfp unit
            html += generateHTMLForDFPAd("bottom");
            // now that both mid and bottom div elements are on the page, refresh them
            String javascriptCode = "<script type='text/javascript'>window.pbjs.que.push(function(){ googletag.cmd.push(function() { refreshSpecificPrebid( ['div-dfp-bannerAd-mid-" + articleIndex
                    + "', 'div-dfp-bannerAd-bottom-" + articleIndex
                    + "'] ); }); });</script>";
            // The refresh for both slots of this article runs after the bottom slot's markup has
            // been written.
            html += javascriptCode;
        }
        // A divider is written when more articles may follow, judged by the infinite-scroll flag
        // at the moment this HTML is built.
        if (nextUrls.size() > 0 && !disableInfiniteScroll) {
            // divider between articles
            html += "<hr id='articleDivider-" + articleIndex + "' class='articleDivider' />";
        }

        // The blogroll appears only when the article asks for it and there are next URLs to list.
        if (article.isNextPostBlogroll() && nextUrls.size() > 0) {
            html += generateHTMLForNextPostBlogroll(article);
        }
        html += "</article>";

        return html;
    }

    /**
     * Builds the "More From" section listing next articles. Clicks call
     * Android.trackAfterPostBlogroll and navigate 200 ms later, so the bridge call is made before
     * the page navigates. shouldOverrideUrlLoading then routes the navigation through
     * Utility.deepLink.
     */
    private String generateHTMLForNextPostBlogroll(Article article) {
        String html = "";
        // blogroll click handler
        html += "<script>" +
                "   function afterPostBlogrollItemClicked(title, url, position) {" +
                "       var obj = new Object();" +
                "       obj.itemTitle = title;" +
                "       obj.itemUrl  = url;" +
                "       obj.itemPosition = position;" +
                "       var jsonString = JSON.stringify(obj);" +
                "       Android.trackAfterPostBlogroll(jsonString);" +
                "       var tID = setTimeout(function () {" +
                "           window.location.href = url;" +
                "           window.clearTimeout(tID);" +
                "       }, 200);" +
                "   }" +
                "</script>";

        // The section heading uses the app name resource.
        html += "<section id=\"ts_blogroll-afterpost\">" + "   <header class=\"header-band\">" + "       <h2>More From " + getString(R.string.app_name) + "</h2>" + "   </header>" + "   <div class=\"articles\">";

        // iterate over the articles

        int d = 0;
        // Without a host on the initial URL, the section is written with no items.
        Uri url = Uri.parse(initialArticleURL);
        if (url.getHost() != null) {
            // loopIndex counts from 1 and d from 0. A count of 3 writes the first three entries,
            // with positions '0', '1' and '2'. A count of 0, or one larger than the list, writes
            // every entry.
            int loopIndex = 1;
            for (NextArticle nextArticle : nextUrls) {
                String imageURL = nextArticle.getThumbnail();
                // Titles are escaped for the single-quoted arguments of the click handler.
                String articleTitle = nextArticle.getTitle().replace("'", "\\'");
                String articleURL = getResources().getString(R.string.carbon_url_prefix) + url.getHost() + nextArticle.getUrl();

                html += "<article class=\"\">" + "   <figure class=\"frameme frame-loaded\">" + "       <a class=\"theframe\" data-image=\"" + imageURL + "\" onclick=\"afterPostBlogrollItemClicked('"+articleTitle+"', '"+articleURL+"', '"+d+"')\"" + " + style=\"background-image: url(&quot;" + nextArticle.getThumbnail() + "?w=300&amp;q=75&quot;);\"></a>" + "   </figure>" + "   <div class=\"content\">" + "       <a onclick=\"afterPostBlogrollItemClicked('"+articleTitle+"', '"+ getResources().getString(R.string.carbon_url_prefix) + url.getHost() + nextArticle.getUrl()+"', '"+d+"')\"" + " + class=\"title\">" + nextArticle.getTitle() + "</a>" + "   </div>" + "</article>";

                // made it to requested number of articles?
                if (loopIndex == article.getNextPostBlogrollCount()) {
                    break;
                }

                d++;
                loopIndex++;
            }
        }

        html += "   </div>" + "</section>";

        return html;
    }

    /**
     * Article image figure. The dp height is turned back into device pixels, so 273 at density
     * 2.625 gives 716, and width and height serve both as image attributes and as resize
     * parameters. roundTop pulls the first article's figure up 15 px.
     */
    private String generateHTMLForArticleThumbnail(Article article, boolean roundTop) {
        int width = imageWidth;
        int height = imageHeight;
        // convert height from dp to pixels
        DisplayMetrics displayMetrics = getActivity().getResources().getDisplayMetrics();
        height = (int) ((height * displayMetrics.density));

        String html = "";
        if (roundTop) {
            html += "<figure class='article-thumbnail' style='margin-top: -15px;'>";
        } else {
            html += "<figure class='article-thumbnail'>";
        }
        html += " <div>";
        html += "     <img width='" + width + "' height='" + height + "' src='" + article.getThumbnail() + "?w=" + width + "&h=" + height + "&a=t&q=75' alt='thumbnail' />";
        html += "</div>";
        // The caption is shown only when it is non-empty.
        if (!article.getCaption().isEmpty()) {
            html += "<figcaption>" + article.getCaption() + "</figcaption>";
        }
        html += "</figure>";
        return html;
    }

    /**
     * Appends a full-screen card linking the last entry of nextUrls, the end of the
     * infinite-scroll chain. The flag is set first, so addArticleHTML records no offset for the
     * card. The link is an ordinary href, so a tap goes through shouldOverrideUrlLoading.
     */
    private void addNextArticleHTML() {
        Uri url = Uri.parse(initialArticleURL);
        if (url.getHost() != null) {
            nextArticleLinkAdded = true;
            String html = "<div class='image-button full-screen'>";
            html += "    <a href='" + getResources().getString(R.string.carbon_url_prefix) + url.getHost() + nextUrls.get(nextUrls.size()-1).getUrl() + "'>";
            html += "        <figure style=\"background-image: url('" + nextUrls.get(nextUrls.size()-1).getThumbnail() + "?w=300&q=75')\"></figure>";
            html += "        <div class='arrow'><div></div></div>";
            html += "        <div class='text'>";
            html += "            <span class='label'>Next Article</span>";
            html += "            <h2>" + nextUrls.get(nextUrls.size()-1).getTitle() + "</h2>";
            html += "        </div>";
            html += "    </a>";
            html += "</div>";
            addArticleHTML(html);
        }
    }

    /**
     * Gallery item. Nothing is written without a url. An optional title heading comes first. The
     * "fullscreen" layout gives a single slideshow button, while an empty, "list" or "grid" layout
     * writes every photo inline from galleryImages.gallery. Any other layout, or none, writes only
     * the title.
     */
    private String generateHTMLForGallery(JSONObject data) {
        String str = "";
        try {
            if (data.has("url")) {
                String url = data.getString("url");
                if (data.has("title")) {
                    String title = data.getString("title");
                    if (!title.isEmpty()) {
                        str += "<section class='sub-title'><h2 class='photogallery-title'>" + title + "</h2></section>";
                    }
                }
                if (data.has("layout")) {
                    String layout = data.getString("layout");
                    if (layout.equals("fullscreen")) {
                        String thumbnail;
                        if (data.has("thumbnail")) {
                            thumbnail = data.getString("thumbnail");
                            // A thumbnail is resized to the screen width; without one, the default
                            // slideshow image is used.
                            thumbnail += "?w=" + imageWidth + "&a=t&q=80";
                        } else {
                            thumbnail = slideshowImageURL;
                        }
                        // The slideshow opens at index 0, passing the gallery's portraitmode value
                        // or 0.
                        str += "<p class='buttonContainer full-width'><button onclick='location.href=\"gallery://?url=" + url + "&portraitmode=" + ((data.has("portraitmode")) ? data.getInt("portraitmode") : 0) + "&index=0\"'";
                        str += " style='background-image: url(\"" + thumbnail + "\"); width: 100%; min-height: " + imageHeight + "px; background-size: cover; background-repeat: no-repeat; border: none; text-shadow: 0px 1px 2px black;'>";
                        str += "<img src='" + slideshowIconURL + "' style='width: 80px; height: 80px;' /><br /><br /><span style='color: white; font-family: \"Roboto Condensed\"; font-size: 15px'>Slideshow</span></button></p>";
                    } else if (layout.isEmpty() || layout.equals("list") || layout.equals("grid")) {
                        // populate photos array
                        if (data.has("galleryImages")) {
                            JSONObject photos = data.getJSONObject("galleryImages");
                            if (photos.has("gallery")) {
                                JSONArray galleryArray = photos.getJSONArray("gallery");
                                for (int j=0; j<galleryArray.length(); j++) {
                                    JSONObject gallery = galleryArray.getJSONObject(j);
                                    if (gallery.has("photo")) {

                                        // construct a list grid display if we have that requested (no paging)
                                        String divClass = " list-photogallery";
                                        // Empty and list layouts get the list class; grid gets the
                                        // grid class.
                                        if (layout.equals("grid")) {
                                            divClass = " grid-photogallery";
                                        }

                                        str += "<div class='photogallery-wrapper" + divClass + "'>";

                                        // is there a description at the top?
                                        if (gallery.has("description")) {
                                            str += "<div class='photogallery-description'>" + gallery.getString("description") + "</div>";
                                        }

                                        // credit?
                                        if (gallery.has("credit")) {
                                            String credit = gallery.getString("credit");
                                            if (gallery.has("creditUrl")) {
                                                // With a creditUrl, the credit text becomes a link.
                                                credit = "<a href='" + gallery.getString("creditUrl") + "'>" + credit + "</a>";
                                            }
                                            str += "<p class='photogallery-credit'>Gallery Credit: " + credit + "</p>";
                                        }

                                        str += "<div class='photogallery-container'>";

                                        JSONArray photosArray = gallery.getJSONArray("photo");

                                        // display page offset
                                        int displayIndex = 0;

                                        for (int i=0; i<photosArray.length(); i++) {
                                            JSONObject photoData = photosArray.getJSONObject(i);
                                            if (photoData.has("photo-url")) {
                                                String photo_url = photoData.getString("photo-url");
                                                photo_url = CarbonHelper.parseCarbonURL(photo_url, getActivity());
                                                // calculate portrait mode (or orientation)
                                                int photo_width = 0;
                                                int photo_height = 0;
                                                if (photoData.has("photo-width") && photoData.has("photo-height")) {
                                                    photo_width = photoData.getInt("photo-width");
                                                    photo_height = photoData.getInt("photo-height");
                                                }
                                                // scale mode settings
                                                // list layout always contains, grid contains only portrait photos
                                                String scaleMode = "";
                                                // List and empty layouts always contain the image.
                                                // Grid contains it only for portrait photos; a photo
                                                // without both sizes stays at 0 × 0 and gets the
                                                // default sizing.
                                                if (!layout.isEmpty() && !layout.equals("list")) {
                                                    if (photo_height > photo_width) {
                                                        scaleMode = "background-size: contain; ";
                                                    }
                                                } else {
                                                    scaleMode = "background-size: contain; ";
                                                }
                                                // Grid photos send portraitmode 0, and every other
                                                // layout sends 1.
                                                String portraitMode = "0";
                                                if (!layout.equals("grid")) {
                                                    portraitMode = "1";
                                                }
                                                String action = "onclick='location.href=\"gallery://?url=" + url + "&portraitmode=" + portraitMode + "&index=" + displayIndex + "\"'";
                                                // A photo without a link gets a no-op href, so only
                                                // the onclick gallery action applies.
                                                String photo_link = "javascript:void(0);";
                                                if (photoData.has("link") && !photoData.getString("link").isEmpty()) {
                                                    photo_link = photoData.getString("link");
                                                }
                                                str += "<div class='photogallery-item'>";
                                                str += "<figure class='frame-loaded frameme'>";
                                                // The background image is requested at the screen
                                                // width and quality 75.
                                                str += "<a href='" + photo_link + "'><div class='theframe lazy'" + action + " style='" + scaleMode + "background-image: url(" + photo_url + "?w=" + imageWidth + "&q=75);'></div></a>";
                                                str += "</figure>";
                                                // add excerpt
                                                if (layout.isEmpty() || layout.equals("list")) {
                                                    // Excerpt, title, description and ads appear only in
                                                    // list or empty layouts, not in grid.
                                                    if (photoData.has("photo-excerpt")) {
                                                        String excerpt = photoData.getString("photo-excerpt");
                                                        str += "<p class='caption'>" + excerpt + "</p>";
                                                    }
                                                    // add title
                                                    if (photoData.has("photo-title")) {
                                                        String photoTitle = photoData.getString("photo-title");
                                                        // The title is linked only when the photo has a real
                                                        // link.
                                                        if (!photo_link.equals("javascript:void(0);")) {
                                                            photoTitle = "<section class='sub-title'><h2 class='title'><a href='" + photo_link + "'>" + photoTitle + "</a></h2></section>";
                                                        } else {
                                                            photoTitle = "<section class='sub-title'><h2 class='title'>" + photoTitle + "</h2></section>";
                                                        }
                                                        str += photoTitle;
                                                    }
                                                    // add description
                                                    if (photoData.has("photo-description")) {
                                                        String desc = photoData.getString("photo-description");
                                                        str += "<p class='item-description'>" + desc + "</p>";
                                                    }
                                                    // Interleave gallery ads
                                                    if (!BrandedApplication.getContext().isAdsHidden()) {
                                                        // An ad follows display indexes 2, 5, 8 and so on,
                                                        // the zero-based form of the frequency rule.
                                                        if (displayIndex > 0 && ((displayIndex + 1) % galleryAdFrequency == 0)) {
                                                            String adGalleryHTML = generateHTMLForGalleryAd(displayIndex);
                                                            str += adGalleryHTML;
                                                        }
                                                    }
                                                }
                                                str += "</div>";
                                            }
                                            displayIndex++;
                                        }
                                        str += "</div>";
                                        str += "</div>";
                                    }
                                }
                            }
                        }
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return str;
    }

    /**
     * One DFP slot placed after a gallery photo, with id gallery-<articleIndex>-<displayIndex> and
     * pos ['320b' or '728b', 'galleryapp320']. Unlike mid and bottom slots, it calls
     * refreshSpecificPrebid itself right after display, since no footer refresh includes it.
     */
    private String generateHTMLForGalleryAd(int displayIndex) {
        String str = "";
        String dfpPath = Utility.buildDFPPath("articles", getActivity());
        String sizes = generateDFPSizes();
        String dfpPos = "320";
        if (getResources().getBoolean(R.bool.isTablet)) {
            dfpPos = "728";
        }
        dfpPos += "b";
        str += "<div id='div-dfp-bannerAd-gallery-" + articleIndex + "-" + displayIndex + "' style='margin-left: auto; margin-right: auto;'>";
        str += "    <script type='text/javascript'>";
        str += "        window.pbjs.que.push(function() {";
        str += "            googletag.cmd.push(function() {";
        str += "                var slot = googletag.defineSlot('" + dfpPath + "', " + sizes + ",'div-dfp-bannerAd-gallery-" + articleIndex +"-" + displayIndex + "').setTargeting('pos', ['" + dfpPos + "','galleryapp320']).addService(googletag.pubads());";
        str += "                googletag.pubads().set(\"page_url\", \"" + Utility.buildBaseUrl(getActivity()) + "\");";
        str += "                slotIdMap[ 'div-dfp-bannerAd-gallery-" + articleIndex + "-" + displayIndex + "' ] = slot;";
        str += "                if (TSMAdSettings" + articleIndex + ".adPageSettings.attrs.kv && TSMAdSettings" + articleIndex + ".adPageSettings.attrs.kv.length) {";
        str += "                    slot.setTargeting('kv', TSMAdSettings" + articleIndex + ".adPageSettings.attrs.kv);";
        str += "                }";
        str += Analytics.getInstance(getActivity()).locationTargetingForWebDFP();
        str += "slot.setTargeting('kw', kws" + articleIndex + ");";
        str += "googletag.display('div-dfp-bannerAd-gallery-" + articleIndex + "-" + displayIndex + "');";
        str += "refreshSpecificPrebid( ['div-dfp-bannerAd-gallery-" + articleIndex + "-" + displayIndex + "'] );";
        str += "            });";
        str += "        });";
        str += "    </script>";
        str += "</div>";
        return str;
    }

    /**
     * Opens GalleryWidgetFragment. Solo mode shows the single image passed in. Otherwise it
     * fetches the gallery JSON for the relative URL from the initial article's host and builds the
     * photo list from the first gallery in the response, showing a spinner meanwhile.
     */
    private void playGallery(String url, int portraitMode, int soloMode, int currentPage) {
        if (soloMode == 1) {
            ArrayList<GalleryPhoto> newPhotoList = new ArrayList<GalleryPhoto>();

            // a single photo shown on its own
            newPhotoList.add(new GalleryPhoto(CarbonHelper.parseCarbonURL(url, getActivity()), "", "", "", 0, false));

            // pass list to fragment
            GalleryWidgetFragment fragment = new GalleryWidgetFragment();
            // Solo mode always opens fullscreen at page 0, whatever index was passed.
            Bundle args = new Bundle();
            args.putSerializable("galleryPhotos", newPhotoList);
            args.putBoolean("fullScreenMode", true);
            args.putBoolean("soloMode", true);
            args.putInt("currentPage", 0);
            fragment.setArguments(args);
            ((MainActivity) getActivity()).changeFragment(fragment);
        } else {
            // retrieve the gallery information by re-calling Carbon API
            Uri uri = Uri.parse(initialArticleURL);
            if (uri.getHost() != null) {
                // The relative gallery URL becomes absolute with the API prefix and the initial
                // article's host.
                url = getResources().getString(R.string.carbon_url_prefix) + uri.getHost() + url;

                // Utility.LoadingSpinner may return null, so it is shown only when present.
                final Dialog spinner = Utility.LoadingSpinner(getActivity()); // create loading spinner
                if (spinner != null) {
                    spinner.show();
                }

                BrandedJsonObjectRequest jsObjRequest = new BrandedJsonObjectRequest(getActivity(), Request.Method.GET, url, null,
                        new Response.Listener<JSONObject>() {
                            @Override
                            public void onResponse(JSONObject response) {
                                if (isAdded()) {
                                    spinner.dismiss();
                                    try {
                                        // process json
                                        System.out.println(response);
                                        if (response.has("gallery")) {
                                            // Only the first gallery in the response is used.
                                            JSONObject gallery = response.getJSONArray("gallery").getJSONObject(0);
                                            if (gallery.has("photo")) {

                                                JSONArray photoArray = gallery.getJSONArray("photo");

                                                ArrayList<GalleryPhoto> newPhotoList = new ArrayList<GalleryPhoto>();

                                                for (int i=0; i<photoArray.length(); i++) {
                                                    JSONObject photoData = photoArray.getJSONObject(i);
                                                    // Entries without photo-url are left out, and each
                                                    // kept photo stores its original array position.
                                                    if (photoData.has("photo-url")) {
                                                        String photo_url = photoData.getString("photo-url");
                                                        String excerpt = "";
                                                        if (photoData.has("photo-excerpt")) {
                                                            excerpt = photoData.getString("photo-excerpt");
                                                        }
                                                        // title
                                                        String photoTitle = "";
                                                        if (photoData.has("photo-title")) {
                                                            photoTitle = photoData.getString("photo-title");
                                                        }
                                                        // description
                                                        String photoDescription = "";
                                                        if (photoData.has("photo-description")) {
                                                            photoDescription = photoData.getString("photo-description");
                                                        }
                                                        // determine portrait or landscape mode
                                                        boolean fullScreenMode = true;
                                                        // Landscape or square photos are marked fullscreen
                                                        // and portrait ones are not: 1200×800 gives true,
                                                        // 800×1200 gives false. With no width the photo
                                                        // stays fullscreen.
                                                        if (photoData.has("photo-width")) {
                                                            int photo_width = photoData.getInt("photo-width");
                                                            int photo_height = 0;
                                                            if (photoData.has("photo-height")) {
                                                                photo_height = photoData.getInt("photo-height");
                                                            }
                                                            if (photo_width >= photo_height) {
                                                                fullScreenMode = true;
                                                            } else {
                                                                fullScreenMode = false;
                                                            }
                                                        }
                                                        GalleryPhoto galleryPhoto = new GalleryPhoto(CarbonHelper.parseCarbonURL(photo_url, getActivity()), excerpt, photoTitle, photoDescription, i, fullScreenMode);
                                                        newPhotoList.add(galleryPhoto);
                                                    }
                                                }
                                                GalleryWidgetFragment fragment = new GalleryWidgetFragment();
                                                Bundle args = new Bundle();
                                                args.putSerializable("galleryPhotos", newPhotoList);
                                                // fullScreenMode is set only for portraitMode 1 and
                                                // left unset otherwise.
                                                if (portraitMode == 1) {
                                                    args.putBoolean("fullScreenMode", true);
                                                }
                                                args.putInt("currentPage", currentPage);
                                                fragment.setArguments(args);
                                                ((MainActivity) getActivity()).changeFragment(fragment);
                                            }
                                        }
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                        }, new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // On failure the spinner is dismissed and nothing opens.
                        VolleyLog.e("Error: ", error.getMessage());
                        if (isAdded()) {
                            spinner.dismiss();
                        }
                    }
                });
                // Access the Queue object through your Singleton class and add the Request to the RequestQueue.
                VolleySingleton.getInstance(getActivity()).addToRequestQueue(jsObjRequest);
            }
        }
    }

    /**
     * YouTube embed through the iframe API. The video id is taken from data.videoId, or else from
     * the embed HTML.
     */
    private String generateHTMLForYouTube(JSONObject data) {
        String str = "";
        try {
            int height = 0;
            int width = 0;
            // Width and height stay 0 unless both are given.
            if (data.has("height") && data.has("width")) {
                height = data.getInt("height");
                width = data.getInt("width");
            }
            String videoId = "";
            if (data.has("videoId")) {
               videoId = data.getString("videoId");
            } else if (data.has("html")) {
                String embedHTML = data.getString("html");
                // The non-greedy match takes the text between "embed/" and the next '?'. In
                // ".../embed/abc123?feature=oembed" that is "abc123". With several matches, the
                // last one wins.
                Pattern pattern = Pattern.compile(
                        "embed/(.*?)\\?", Pattern.DOTALL);
                Matcher matcher = pattern.matcher(embedHTML);
                while (matcher.find()) {
                    videoId = matcher.group(1);
                }
            }

            // Nothing is written without an id.
            if (videoId != null && !videoId.isEmpty()) {
                str += "<div id=\"player-" + videoId + "\" class='full-width' style='margin-bottom: 1em; width: 100vw'></div>\n";
                str += "<script>";
                // The API script and the three functions are written once per document, since
                // appended articles share the same page and the functions stay defined.
                if (!loadedYouTube) {
                    loadedYouTube = true;

                    // The player's height is 0.562 of the screen width, so the passed height is
                    // not used.
                    String createPlayerFunction = "function createPlayer(videoId, width, height) {" +
                            "         var player;" +
                            "         var screenW = screen.width;" +
                            "         var videoHeight = 0.562 * screenW;" +
                            "         player = new YT.Player('player-' + videoId, {\n" +
                            "          height: videoHeight,\n" +
                            "          width: width,\n" +
                            "          videoId: videoId,\n" +
                            "          events: {\n" +
                            "           'onStateChange': onPlayerStateChange\n" +
                            "          }\n" +
                            "         });" +
                            "      }";

                    // Reports playing or not playing to the bridge, which hides the anchored ad
                    // while a video plays.
                    String onPlayerStateChangeListener = "function onPlayerStateChange(event) {\n" +
                            "           if (event.data == YT.PlayerState.PLAYING) {\n" +
                            "               var obj = '{ \"playing\": true}';\n" +
                            "               Android.youtubePlayerStatusChanged(obj);\n" +
                            "           } else {\n" +
                            "               var obj = '{ \"playing\": false}';\n" +
                            "               Android.youtubePlayerStatusChanged(obj);\n" +
                            "           }\n" +
                            "      }";

                    // Creates every player queued in playerInfoList, the list set up in
                    // loadBaseHTML, once the API is ready.
                    String executeOnIframeVarReady = "function onYouTubeIframeAPIReady() {" +
                            "           youTubeIFrameAPIReady = true;" +
                            "           for (var i = 0; i < playerInfoList.length;i++) {\n" +
                            "               var playerInfo = playerInfoList[i];" +
                            "               createPlayer(playerInfo.id, playerInfo.width, playerInfo.height);\n" +
                            "           }" +
                            "       }";

                    str += "var tag = document.createElement('script');\n\n" +
                            "      tag.src = \"https://www.youtube.com/iframe_api\";\n" +
                            "      var firstScriptTag = document.getElementsByTagName('script')[0];\n" +
                            "      firstScriptTag.parentNode.insertBefore(tag, firstScriptTag);";
                    str += executeOnIframeVarReady;
                    str += onPlayerStateChangeListener;
                    str += createPlayerFunction;
                }
                // If the API is already ready the player is created at once; otherwise it is
                // queued for onYouTubeIframeAPIReady.
                str += "if (youTubeIFrameAPIReady) {";
                str += "     createPlayer('"+ videoId + "','" + width + "','" + height + "');";
                str += "} else {";
                str += "     playerInfoList.push({id:'"+ videoId  + "', width:'" + width + "', height:'" + height + "'});";
                str += "}";
                str += "</script>";
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return str;
    }

    /**
     * Link button. Nothing is written unless both href and title are present. With an imageUrl it
     * is an image card, full-width when externalLink is true, as in the article footer. Otherwise
     * it is a plain button with an uppercased title.
     */
    private String generateHTMLForButton(JSONObject itemData, boolean externalLink) {
        String html = "";
        try {
            if (itemData.has("href") && itemData.has("title")) {
                String itemURL = itemData.getString("href");
                itemURL = CarbonHelper.parseCarbonURL(itemURL, getActivity());
                String itemTitle = itemData.getString("title");

                // Button with Image Link
                if (itemData.has("imageUrl") && !itemData.getString("imageUrl").isEmpty()) {
                    html += "<div class='image-button " + ((externalLink) ? "full-width" : "") + "'>";
                    html += "    <a href='" + itemURL + "'>";
                    html += "        <figure style=\"background-image: url('" + CarbonHelper.parseCarbonURL(itemData.getString("imageUrl"), getActivity()) + "?w=300&q=75')\"></figure>";
                    html += "        <div class='arrow'><div></div></div>";
                    html += "        <div class='text'>";
                    html += "            <h2>" + itemTitle + "</h2>";
                    html += "        </div>";
                    html += "    </a>";
                    html += "</div>";
                    // Plain Button Link
                } else {
                    // Alignment defaults to center; any align value is used as given.
                    String alignment = "text-align: center;";
                    if (itemData.has("align")) {
                        String align = itemData.getString("align");
                        alignment = "text-align: " + align + ";";
                    }
                    html += "<p style='" + alignment + "'><a href='" + itemURL + "'><button class='article'>" + itemTitle.toUpperCase() + "</button></a></p>";
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return html;
    }

    /**
     * Casts a media-poll vote, limited by the poll's "density" in hours. The time of the last
     * successful vote is stored in SharedPreferences under "<postId>-<pollId>". A vote is blocked
     * only when that key exists, density is not "none" and not 0, and fewer than density hours
     * have passed.
     */
    private void voteMediaPoll(String answerId, String pollId, String postId, String density, String articleURL) {
        boolean availableToVote = false;
        SharedPreferences prefs = getActivity().getSharedPreferences(
                "com.quarotor.branded", Context.MODE_PRIVATE);

        // normal flow, check density
        if (prefs.contains(postId + "-" + pollId) && density != null && !density.equals("none")) {
            Date pollVoteDate = new Date(prefs.getLong(postId + "-" + pollId, 0));
            Date now = new Date();

            // Whole seconds since the stored vote time.
            long secondsSinceVote = (now.getTime() / 1000) - (pollVoteDate.getTime() / 1000);
            System.out.println("Last vote date: " + pollVoteDate);
            System.out.println("Density: " + density);
            System.out.println("Time since last voted: " + secondsSinceVote);

            // does the vote have a lifespan?
            if (Integer.parseInt(density) != 0) {
                // density is given in hours
                long secondsVote = Integer.parseInt(density) * 3600;
                // With density "24" and a vote 3600 s ago, the limit is 86400 s and the remaining
                // 82800 s is shown as 1380 minutes.
                if (secondsSinceVote <= secondsVote) {
                    // notify the user and tell them to vote again in some x minutes
                    int minutes = (int) ((secondsVote - secondsSinceVote) / 60);
                    AlertDialog alertDialog = new AlertDialog.Builder(getActivity()).create();
                    // Setting Dialog Title
                    alertDialog.setTitle("Error");
                    alertDialog.setMessage("You already voted. You may vote again in: " + minutes + " minutes");
                    alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    alertDialog.show();
                } else {
                    // vote has expired
                    availableToVote = true;
                }
            } else {
                // density set to zero, always vote
                availableToVote = true;
            }
        } else {
            // user hasn't voted before or there is no density limit, let them vote
            availableToVote = true;
        }

        // Make request to Carbon API + notify user once complete
        if (availableToVote) {
            // The vote is sent as a JSON POST with action, poll_id, post_id and answer_id.
            final Dialog spinner = Utility.LoadingSpinner(getActivity()); // create loading spinner
            if (spinner != null) {
                spinner.show();
            }
            Map<String, String> jsonParams = new HashMap<String, String>();
            jsonParams.put("action", "media_poll_vote");
            jsonParams.put("poll_id", pollId);
            jsonParams.put("post_id", postId);
            jsonParams.put("answer_id", answerId);
            Uri url = Uri.parse(articleURL);
            if (url.getHost() != null) {
                String endPoint = getResources().getString(R.string.carbon_url_prefix) + url.getHost() + mediaPollURL;
                // The URL uses the host of the poll's own article URL. With no host, no request is
                // made.
                BrandedJsonObjectRequest jsObjRequest = new BrandedJsonObjectRequest(getActivity(), Request.Method.POST, endPoint, new JSONObject(jsonParams),
                        new Response.Listener<JSONObject>() {
                            @Override
                            public void onResponse(JSONObject response) {
                                if (isAdded()) {
                                    if (spinner != null && spinner.isShowing()){
                                        spinner.dismiss();
                                    }
                                    try {
                                        String message = "";
                                        if (response.has("message")) {
                                            message = response.getString("message");
                                        }
                                        String title = "Success";

                                        int voteFailed = 0;
                                        // A "failed" key means no vote time is stored: a value of
                                        // 1 shows "Error", and any other value still shows
                                        // "Success". Without the key, the vote counts and its time
                                        // is stored.
                                        if (response.has("failed")) {
                                            voteFailed = response.getInt("failed");
                                            if (voteFailed == 1) {
                                                title = "Error";
                                            }
                                        } else {
                                            // The "vote again" hint appears only for a real,
                                            // non-zero density.
                                            if (!density.equals("none") && Integer.parseInt(density) != 0) {
                                                message += " You may vote again again in: " + Integer.parseInt(density) + " hour(s)";
                                            }
                                            // keep track of user's vote (only if successful)
                                            SharedPreferences.Editor editor = prefs.edit();
                                            // The time is stored only after a successful vote, so
                                            // a failed vote does not start the limit.
                                            editor.putLong(postId + "-" + pollId, new Date().getTime());
                                            editor.apply();
                                        }
                                        // alert the user to the message
                                        AlertDialog alertDialog = new AlertDialog.Builder(getActivity()).create();
                                        // Setting Dialog Title
                                        alertDialog.setTitle(title);
                                        alertDialog.setMessage(message);
                                        alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int which) {
                                                dialog.dismiss();
                                            }
                                        });
                                        alertDialog.show();
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                        }, new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        VolleyLog.d("DataMap", "Error: " + error.getMessage());
                        if (isAdded()) {
                            if (spinner != null && spinner.isShowing()){
                                spinner.dismiss();
                            }
                        }
                    }
                }
                ) {
                    // Adds no-cache and JSON content-type headers to the request.
                    @Override
                    public Map<String, String> getHeaders() {
                        HashMap<String, String> headers = new HashMap<String, String>();
                        headers.put("Cache-Control", "no-cache");
                        headers.put("Content-Type", "application/json; charset=utf-8");
                        return headers;
                    }
                };
                // Add the request to the RequestQueue.
                VolleySingleton.getInstance(getActivity()).addToRequestQueue(jsObjRequest);
            }
        }
    }

    /**
     * Opens the panorama viewer with the image URL as an extra.
     */
    private void openPano(String imageURL) {
        Intent intent = new Intent(getActivity(), PanoActivity.class);
        intent.putExtra("imageURL", imageURL);
        getActivity().startActivity(intent);
    }

    /**
     * Shares the article in view through the system chooser as "Check out: <url>", after logging a
     * Firebase share event. An index of -1 becomes 0, and nothing happens when no article is
     * loaded.
     */
    private void share() {
        // make sure there's an article to share
        if (currentArticleIndex < articles.size()) {
            if (articles.size() > 0) {
                if (currentArticleIndex == -1) {
                    currentArticleIndex = 0;
                }
                Article article = articles.get(currentArticleIndex);
                // Firebase Analytics
                Bundle bundle = new Bundle();
                bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "article");
                // The item id is the URL passed through Utility.truncate with a limit of 97.
                bundle.putString(FirebaseAnalytics.Param.ITEM_ID, Utility.truncate(article.getUrl(), 97));
                FirebaseAnalytics.getInstance(getActivity()).logEvent(FirebaseAnalytics.Event.SHARE, bundle);
                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                // SET TEXT
                String text = "Check out: ";
                text += article.getUrl();
                sendIntent.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.app_name));
                sendIntent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(Intent.createChooser(sendIntent, "Share via"));
            }
        }
    }

    /**
     * Toggles the saved state of the article in view. A user without a valid account is sent to
     * account creation. A saved article is deleted. An unsaved one is written to Parse as
     * UserSavedArticle, after which the saved list is downloaded again into Realm and the button
     * updated.
     */
    private void saveArticle() {
        if (currentArticleIndex < articles.size()) {
            if (articles.size() > 0) {
                if (currentArticleIndex == -1) {
                    currentArticleIndex = 0;
                }
                final Article article = articles.get(currentArticleIndex);
                ParseUser currentUser = ParseUser.getCurrentUser();
                if (Utility.isValidUser()) {
                    // isArticleSaved checks the local Realm copy of saved articles, which is
                    // updated only after the re-import below.
                    if (!isArticleSaved()) {
                        // toast to indicate article saved
                        Toast.makeText(getActivity(), getString(R.string.article_saved), Toast.LENGTH_SHORT).show();
                        // The icon changes before the save finishes. If the save fails, only the
                        // error is printed and the icon stays as saved.
                        saveArticleButton.setImageResource(R.drawable.fave_icon_saved);
                        ParseObject saveArticle = new ParseObject("UserSavedArticle");
                        if (article.getDate() != null) {
                            saveArticle.put("date", article.getDate());
                        }
                        // dateGMT is always written, turned into a Date. Every other text field is
                        // added only when not null.
                        saveArticle.put("dateGMT", new Date(article.getDateGMT()));
                        if (article.getTitle() != null) {
                            saveArticle.put("title", article.getTitle());
                        }
                        if (article.getUrl() != null) {
                            saveArticle.put("url", article.getUrl());
                        }
                        // carbon API article ID
                        saveArticle.put("articleId", article.getId());
                        if (article.getPodContent() != null) {
                            saveArticle.put("podContent", article.getPodContent());
                        }
                        if (article.getPodHeader() != null) {
                            saveArticle.put("podHeader", article.getPodHeader());
                        }
                        if (article.getPodHeaderType() != null) {
                            saveArticle.put("podHeaderType", article.getPodHeaderType());
                        }
                        if (article.getThumbnail() != null) {
                            saveArticle.put("thumbnail", article.getThumbnail());
                        }
                        if (article.getCaption() != null) {
                            saveArticle.put("caption", article.getCaption());
                        }
                        // associate to user account
                        saveArticle.put("user", currentUser);
                        // The email address is stored too, so deleteArticle can also find the row
                        // by email.
                        String emailAddress = currentUser.getString("emailAddress");
                        if (emailAddress != null) {
                            saveArticle.put("emailAddress", currentUser.getString("emailAddress"));
                        }
                        if (article.getDfpAdSettings() != null) {
                            saveArticle.put("dfpAdSettings", article.getDfpAdSettings());
                        }
                        if (article.getZergnetId() != null) {
                            saveArticle.put("zergnetId", article.getZergnetId());
                        }
                        if (article.getCrossPostAttribution() != null) {
                            saveArticle.put("crossPostAttribution", article.getCrossPostAttribution());
                        }
                        if (article.getSponsors() != null) {
                            saveArticle.put("sponsors", article.getSponsors());
                        }
                        if (article.getPodFooter() != null) {
                            saveArticle.put("podFooter", article.getPodFooter());
                        }
                        if (article.getFacebookAppId() != null) {
                            saveArticle.put("facebookAppId", article.getFacebookAppId());
                        }
                        if (article.getAuthors() != null) {
                            saveArticle.put("authors", article.getAuthors());
                        }
                        saveArticle.put("disableInfiniteScroll", article.isDisableInfiniteScroll());
                        saveArticle.put("disableInArticleAdApp", article.isDisableInArticleAdApp());

                        // asynchronous
                        saveArticle.saveInBackground(new SaveCallback() {
                            // Runs on completion. Only a successful save triggers the re-import.
                            public void done(ParseException e) {
                                if (e == null) {
                                    // re-import saved articles from network
                                    if (isAdded()) {
                                        SavedArticle.downloadAndImportSavedArticles(new OnSavedArticlesDownloadCompleteListener() {
                                            @Override
                                            public void onSavedArticlesDownloadComplete() {
                                                // Checked again, since the re-import completes later
                                                // and the fragment may have detached.
                                                if (isAdded()) {
                                                    // toggle faves
                                                    updateSaveArticleButton();
                                                    // Firebase Analytics
                                                    Bundle bundle = new Bundle();
                                                    // The label is the URL passed through
                                                    // Utility.truncate with a limit of 97.
                                                    bundle.putString("label", Utility.truncate(article.getUrl(), 97));
                                                    FirebaseAnalytics.getInstance(getActivity()).logEvent("article_saved", bundle);
                                                }
                                            }
                                        });
                                    }
                                } else {
                                    // we have failed to save the object into parse
                                    System.out.println(e.getMessage());
                                }
                            }
                        });
                    } else {
                        // unsave article (delete from parse object)
                        deleteArticle(article);
                    }
                } else {
                    // open user account screen
                    AccountCreateFragment myFragment = new AccountCreateFragment();
                    ((MainActivity) getActivity()).changeFragment(myFragment);
                }
            }
        }
    }

    /**
     * Deletes every UserSavedArticle row for this URL that belongs to the current user or carries
     * the user's email address. Nothing is queried when the user has no email address. The icon
     * and toast change first, whatever the outcome.
     */
    private void deleteArticle(Article article) {
        // toast to indicate article unsaved
        Toast.makeText(getActivity(), getString(R.string.article_unsaved), Toast.LENGTH_SHORT).show();
        saveArticleButton.setImageResource(R.drawable.fave_icon);

        ParseUser currentUser = ParseUser.getCurrentUser();
        if (currentUser != null) {
            String emailAddress = currentUser.getString("emailAddress");
            if (emailAddress != null) {
                ParseQuery<ParseObject> userQuery = ParseQuery.getQuery("UserSavedArticle");
                userQuery.whereEqualTo("user", currentUser);
                userQuery.whereEqualTo("url", article.getUrl());

                // also match articles saved with the email address only
                ParseQuery<ParseObject> emailQuery = ParseQuery.getQuery("UserSavedArticle");
                emailQuery.whereEqualTo("emailAddress", emailAddress);
                emailQuery.whereEqualTo("url", article.getUrl());

                List<ParseQuery<ParseObject>> queries = new ArrayList<ParseQuery<ParseObject>>();
                queries.add(userQuery);
                queries.add(emailQuery);

                // ParseQuery.or combines the two queries, so rows matching either one are found.
                ParseQuery<ParseObject> mainQuery = ParseQuery.or(queries);
                mainQuery.findInBackground(new FindCallback<ParseObject>() {
                    @Override
                    public void done(List<ParseObject> parseObjects, ParseException e) {
                        if (e == null) {
                            for (ParseObject pfobj : parseObjects) {
                                // Each match is deleted in the background, and each completed
                                // delete starts its own re-import of the saved list.
                                pfobj.deleteInBackground(new DeleteCallback() {
                                    @Override
                                    public void done(ParseException e) {
                                        SavedArticle.downloadAndImportSavedArticles(new OnSavedArticlesDownloadCompleteListener() {
                                            @Override
                                            public void onSavedArticlesDownloadComplete() {

                                            }
                                        });
                                    }
                                });
                            }
                        }
                    }
                });
            }
        }
    }

    /**
     * Checks the local SavedArticle table for the article in view, or for the initial URL when no
     * article is in view yet.
     */
    private boolean isArticleSaved() {
        // check db to see if article is saved in Parse User account
        String url = initialArticleURL;
        if (currentArticleIndex >= 0 && currentArticleIndex < articles.size()) {
            url = articles.get(currentArticleIndex).getUrl();
        }
        boolean saved = false;
        RealmResults<SavedArticle> savedArticles = realm.where(SavedArticle.class).equalTo("url", url).findAll();
        if (savedArticles.size() > 0) {
            saved = true;
        }
        return saved;
    }

    /**
     * Called after article changes and saves so the icon follows the article in view.
     */
    private void updateSaveArticleButton() {
        if (isArticleSaved()) {
            saveArticleButton.setImageResource(R.drawable.fave_icon_saved);
        } else {
            saveArticleButton.setImageResource(R.drawable.fave_icon);
        }
    }

    /**
     * Leaves fullscreen video when the fragment stops, so the custom view does not stay on screen.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (mCustomView != null && mWebChromeClient != null) {
            mWebChromeClient.onHideCustomView();
        }
    }

    /**
     * Pauses the WebView and unregisters the ad-free receiver. Any failure is only printed, for
     * example when the receiver is not registered. parentView and the WebView are kept, so a later
     * onCreateView can reuse them.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();

        if (webView != null) {
            webView.onPause();
        }

        try {
            if (adFreeStateReceiver != null) {
                getActivity().unregisterReceiver(adFreeStateReceiver);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        // explicitly call garbage collector
        System.gc();
    }

    /**
     * Drops the kept view, removes the video player and closes the Realm opened in onAttach. After
     * this the fragment must not touch Realm.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        // With parentView null, a later onCreateView builds a fresh view.
        parentView = null;

        // primis video ads
        if (primisPlayer != null) {
            // Removed here because onPageFinished only removes an old player before creating a new
            // one.
            primisPlayer.remove();
            primisPlayer = null;
        }
        // close realm
        realm.close();
    }

    // delivers the file chooser result back to the WebView
    @SuppressWarnings({ "deprecation", "unused" })
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Returns file-picker results to the WebView. From Lollipop on, only REQUEST_SELECT_FILE
        // is handled: parseResult gives the chosen Uris, or null when cancelled, and the callback
        // is cleared. Older versions handle FILECHOOSER_RESULTCODE with one Uri, null when
        // cancelled, and show a toast for any other code.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (requestCode != REQUEST_SELECT_FILE) {
                return;
            }
            if (uploadMessage == null) {
                return;
            }
            uploadMessage.onReceiveValue(WebChromeClient.FileChooserParams.parseResult(resultCode, intent));
            uploadMessage = null;
            return;
        } else if (requestCode == FILECHOOSER_RESULTCODE) {
            if (null == mUploadMessage) {
                return;
            }
            Uri result = intent == null || resultCode != Activity.RESULT_OK ? null : intent.getData();

            mUploadMessage.onReceiveValue(result);
            mUploadMessage = null;
        } else {
            Toast.makeText(getActivity().getApplicationContext(), "Failed to Upload Image", Toast.LENGTH_LONG).show();
        }
    }

    public class WebAppInterface {
        Context mContext;

        /** Instantiate the interface and set the context */
        WebAppInterface(Context c) {
            // Stores the activity passed in from setupWebView.
            mContext = c;
        }

        /**
         * Expects JSON with playlistId and itemId and opens the podcast screen through an app deep
         * link. Without both keys it does nothing.
         */
        @JavascriptInterface
        public void launchPodcastPlayer(final String json) {
            if (isAdded()) {
                if (getActivity() != null) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            System.out.println("JAMIE JSON: " + json);
                            try {
                                JSONObject audioInfo = new JSONObject(json);

                                if (audioInfo.has("playlistId") && audioInfo.has("itemId")) {
                                    Utility.deepLink("app://podcasts/?playlistId=" + audioInfo.getString("playlistId") + "&itemId=" + audioInfo.getString("itemId"), "", (MainActivity) getActivity(), realm);
                                }

                            } catch (Throwable t) {
                                t.printStackTrace();
                            }
                        }
                    });
                }
            }
        }

        /**
         * Receives contact details from the sweeps form and may offer to save them to the user
         * account.
         */
        @JavascriptInterface
        public void updateUserInfo(final String json) {
            if (isAdded()) {
                if (getActivity() != null) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            System.out.println("JAMIE JSON: " + json);
                            try {
                                JSONObject userInfo = new JSONObject(json);
                                saveSweepsUserInfo(userInfo);
                            } catch (Throwable t) {
                                t.printStackTrace();
                            }
                        }
                    });
                }
            }
        }

        /**
         * Hides the anchored ad while a YouTube player is playing and shows it again otherwise.
         */
        @JavascriptInterface
        public void youtubePlayerStatusChanged(final String json) {
            if (isAdded()) {
                if (getActivity() != null) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            System.out.println("JAMIE JSON: " + json);
                            try {
                                JSONObject playerStatus = new JSONObject(json);
                                if (playerStatus.has("playing")) {
                                    if (playerStatus.getBoolean("playing")) {
                                        anchoredUnitView.setVisibility(View.GONE);
                                    } else {
                                        anchoredUnitView.setVisibility(View.VISIBLE);
                                    }
                                }
                            } catch (Throwable t) {
                                t.printStackTrace();
                            }
                        }
                    });
                }
            }
        }

        /**
         * Forwards a "message" from page scripts to DebugLog.
         */
        @JavascriptInterface
        public void debugLog(final String json) {
            if (isAdded()) {
                if (getActivity() != null) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            System.out.println("JAMIE JSON: " + json);
                            try {
                                JSONObject debugLog = new JSONObject(json);
                                if (debugLog.has("message")) {
                                    String message = debugLog.getString("message");
                                    System.out.println("DEBUG LOG: " + message);
                                    DebugLog.log(getActivity(), message);
                                }
                            } catch (Throwable t) {
                                t.printStackTrace();
                            }
                        }
                    });
                }
            }
        }

        /**
         * Receives the click data sent by afterPostBlogrollItemClicked.
         */
        @JavascriptInterface
        public void trackAfterPostBlogroll(final String json) {
            if (isAdded()) {
                if (getActivity() != null) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            System.out.println("JAMIE JSON: " + json);
                            try {
                                JSONObject trackItemClicked = new JSONObject(json);
                                trackAfterPostBlogrollClick(trackItemClicked);
                            } catch (Throwable t) {
                                t.printStackTrace();
                            }
                        }
                    });
                }
            }
        }

    }

    /**
     * True when the form's details differ from the stored account: there is no valid user, a field
     * the form sent is missing on the user, or it differs ignoring case, so "ABC" equals "abc". A
     * user field that exists but holds null counts as unchanged. A JSON error returns false.
     */
    private boolean sweepsUserInfoChanged(JSONObject userInfo) {
        // check if the user doesn't exist, or user values been initialized
        if (!Utility.isValidUser()) {
            return true;
        }

        // Check if user has already submitted info (and for every text field - check if anything has changed)
        ParseUser currentUser = ParseUser.getCurrentUser();
        try {
            if (currentUser != null) {
                // The form keys email and zipcode map to the user fields emailAddress and zip, the
                // same mapping used when saving and when pre-filling.
                if (userInfo.has("name")) {
                    if (!currentUser.has("name")) {
                        return true;
                    }
                    String name = currentUser.getString("name");
                    if (name != null) {
                        if (!name.toLowerCase().equals(userInfo.getString("name").toLowerCase())) {
                            return true;
                        }
                    }
                }
                if (userInfo.has("email")) {
                    if (!currentUser.has("emailAddress")) {
                        return true;
                    }
                    String email = currentUser.getString("emailAddress");
                    if (email != null) {
                        if (!email.toLowerCase().equals(userInfo.getString("email").toLowerCase())) {
                            return true;
                        }
                    }
                }
                if (userInfo.has("phone")) {
                    if (!currentUser.has("phone")) {
                        return true;
                    }
                    String phone = currentUser.getString("phone");
                    if (phone != null) {
                        if (!phone.toLowerCase().equals(userInfo.getString("phone").toLowerCase())) {
                            return true;
                        }
                    }
                }
                if (userInfo.has("zipcode")) {
                    if (!currentUser.has("zip")) {
                        return true;
                    }
                    String zip = currentUser.getString("zip");
                    if (zip != null) {
                        if (!zip.toLowerCase().equals(userInfo.getString("zipcode").toLowerCase())) {
                            return true;
                        }
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Asks before saving changed sweeps details. Yes writes the fields to the current valid user;
     * without a valid user it first logs in anonymously and writes them to the new user. No does
     * nothing.
     */
    private void saveSweepsUserInfo(final JSONObject userInfo) {
        // Store user account
        if (isAdded()) {
            if (userInfo != null) {
                // only prompt user for entering or updating user if fields have changed since last time
                if (sweepsUserInfoChanged(userInfo)) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setMessage(getString(R.string.sweeps_user_info))
                            .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.cancel();
                                    if (Utility.isValidUser()) {
                                        ParseUser currentUser = ParseUser.getCurrentUser();
                                        if (currentUser != null) {
                                            try {
                                                if (userInfo.has("name")) {
                                                    currentUser.put("name", userInfo.getString("name"));
                                                }
                                                if (userInfo.has("email")) {
                                                    currentUser.put("emailAddress", userInfo.getString("email"));
                                                }
                                                if (userInfo.has("phone")) {
                                                    currentUser.put("phone", userInfo.getString("phone"));
                                                }
                                                if (userInfo.has("zipcode")) {
                                                    currentUser.put("zip", userInfo.getString("zipcode"));
                                                }
                                                // asynchronous
                                                currentUser.saveInBackground();
                                                // Called right after the background save starts,
                                                // without waiting for it to finish.
                                                BrandedApplication.getContext().saveUserDataToInstallation();
                                            } catch (JSONException e) {
                                                e.printStackTrace();
                                            }
                                        }
                                    } else {
                                        // The anonymous login is asynchronous. The fields are
                                        // written only when a user comes back, and an error is
                                        // ignored.
                                        ParseAnonymousUtils.logIn(new LogInCallback() {
                                            @Override
                                            public void done(ParseUser user, ParseException e) {
                                                if (user != null) {
                                                    try {
                                                        if (userInfo.has("name")) {
                                                            user.put("name", userInfo.getString("name"));
                                                        }
                                                        if (userInfo.has("email")) {
                                                            user.put("emailAddress", userInfo.getString("email"));
                                                        }
                                                        if (userInfo.has("phone")) {
                                                            user.put("phone", userInfo.getString("phone"));
                                                        }
                                                        if (userInfo.has("zipcode")) {
                                                            user.put("zip", userInfo.getString("zipcode"));
                                                        }
                                                        // asynchronous
                                                        user.saveInBackground();
                                                        BrandedApplication.getContext().saveUserDataToInstallation();
                                                    } catch (JSONException ex) {
                                                        ex.printStackTrace();
                                                    }
                                                }
                                            }
                                        });
                                    }
                                }
                            })
                            .setNegativeButton("No", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.cancel();
                                }
                            });
                    AlertDialog alert = builder.create();
                    alert.show();
                }
            }
        }
    }

    /**
     * Logs a blogroll click for the article in view, then sets originName to "blogroll", which is
     * passed to Utility.deepLink on later intercepted navigations. All three keys must be present.
     */
    private void trackAfterPostBlogrollClick(JSONObject data) {
        if (data.has("itemTitle") && data.has("itemUrl") && data.has("itemPosition")) {

            // build historical tracking info for firebase
            try {
                String itemTitle = data.getString("itemTitle");
                String itemUrl = data.getString("itemUrl");
                String position = data.getString("itemPosition");

                Article article = articles.get(currentArticleIndex);

                Analytics.getInstance(getActivity()).trackFirebaseBlogrollEvent(Analytics.BlogrollAction.CLICK, Analytics.getInstance(getActivity()).getArticleUrl(article), getActivity(), itemTitle, itemUrl, position);

                // track referral category for universal firebase
                originName = "blogroll";

            } catch (JSONException ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Placeholder div written in place of the DFP mid ad when in-article video ads are enabled.
     */
    private String generateHTMLForPrimisAd() {
        return "<div id=\"primisPlayerSdkPlaceholder\" class=\"full-width\"></div>";
    }
}

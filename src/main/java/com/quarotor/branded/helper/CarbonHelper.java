package com.quarotor.branded.helper;

import android.content.Context;
import android.text.Html;

import com.quarotor.branded.model.Article;
import com.quarotor.branded.model.NextArticle;
import com.quarotor.branded.model.OnAir;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.net.URI;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;
import java.util.TimeZone;

import io.realm.Realm;
import io.realm.RealmResults;

/**
 * Helpers for the values that the site's Carbon API returns, and the scripts and styles of the
 * article pages that ArticleFragment builds from them.
 */
public final class CarbonHelper {

    /** Ad settings of an article that has none: the page scripts read adPageSettings.attrs. */
    private static final String EMPTY_AD_SETTINGS = "{\"adPageSettings\":{\"attrs\":{}}}";
    /**
     * Loaded with async by the page scripts below, so they do not hold up the article's own
     * layout.
     */
    private static final String GPT_URL = "https://securepubads.g.doubleclick.net/tag/js/gpt.js";
    private static final String PREBID_URL = "https://publisher-cdn.example/public/dist/prebid/prebid.js";
    private static final String FACEBOOK_SDK_URL = "https://connect.facebook.net/en_US/sdk.js";
    private static final String ZERGNET_URL = "https://www.zergnet.com/zerg-inf.js";

    private CarbonHelper() {
    }

    /**
     * Turns a Carbon URL value into an absolute URL: absolute URLs are kept,
     * protocol-relative ones get "http:", site paths get the site's base URL.
     *
     * @return the URL, or "" for a null or empty value
     */
    public static String parseCarbonURL(String url, Context context) {
        // Every branch below returns a string, so callers never get null.
        if (url == null || url.isEmpty()) {
            return "";
        }

        if (url.startsWith("http://") || url.startsWith("https://")) {
            return url;
        }

        if (url.startsWith("//")) {
            return "http:" + url;
        }

        if (url.startsWith("/")) {
            return Utility.buildBaseUrl(context) + url;
        }

        return Utility.buildBaseUrl(context) + "/" + url;
    }

    /**
     * @return true when the page's options.method is a category or tag listing
     */
    public static boolean isPageCategoryOrTag(String method) {
        return "get_category".equals(method) || "get_tag".equals(method);
    }

    /**
     * Builds one Realm Article, in its own write transaction, from the site's answer for an article URL.
     *
     * The answer (GET of the article's URL with "Accept: application/json"):
     * <pre>
     * { "options": { "method": "get_single", "gitHash": "..." },
     *   "post": { "id", "title", "date" (display text), "dateGMT" ("yyyy-MM-dd'T'HH:mm:ss", GMT),
     *             "url" (absolute, or a site path), "thumbnail", "caption",
     *             "podHeaderType", "podHeader" [pods], "podContent" [pods] where a pod is {"type", "data": {...}},
     *             "podFooter" {"type", "data": {href, title, imageUrl?, align?}}, "sponsors" [{imageUrl, link}],
     *             "authors" [{name, thumbnail, url}] (or one such object),
     *             "dfpAdSettings" {"adPageSettings": {"attrs": {id, author, kw[], genre[], catid[], kv[]}}},
     *             "zergnetId" ("-1" = none), "crossPostAttribution" (HTML), "facebookAppId",
     *             "disableInfiniteScroll", "disableInArticleAdApp", "nextPostBlogroll", "updatedDate" (booleans),
     *             "nextPostBlogrollCount" (int), "contentRecommendation" ("zergnet" or "taboola") },
     *   "nextPosts": [ { "url": "/site/path/", "title", "thumbnail" } ],
     *   "requiredSections": { "widget_onair": ... }   (read by parseOnAirInfo) }
     * </pre>
     * Pods, footer, sponsors, authors and ad settings are stored as their JSON text. Every post key is optional;
     * flags may also be 0/1 or "true"/"1"/"yes".
     *
     * @param isInitial true for the article the screen opened: nextUrls is then replaced by its nextPosts
     * @throws JSONException when the answer has no "post" object
     */
    public static Article parseArticle(JSONObject response, boolean isInitial, ArrayList<NextArticle> nextUrls,
                                       Context context) throws JSONException {
        // Checked before any Realm work, so an answer without "post" leaves nothing half written.
        JSONObject post = response.getJSONObject("post");

        Realm realm = Realm.getDefaultInstance();
        // Realm does not allow a second beginTransaction while one is open. Inside the caller's
        // transaction, the row is committed with the caller's commit.
        boolean ownTransaction = !realm.isInTransaction();
        if (ownTransaction) {
            realm.beginTransaction();
        }
        Article article;
        // When this method opened the transaction, the finally block commits even after an
        // exception, keeping the fields set up to that point.
        try {
            article = realm.createObject(Article.class);
            article.setId(text(post, "id"));
            article.setTitle(text(post, "title"));
            article.setDate(text(post, "date"));
            article.setDateGMT(parseDateGMT(text(post, "dateGMT")));
            article.setUrl(parseCarbonURL(text(post, "url"), context));
            article.setThumbnail(parseCarbonURL(text(post, "thumbnail"), context));
            article.setCaption(text(post, "caption"));
            article.setPodHeaderType(text(post, "podHeaderType"));
            article.setPodHeader(jsonText(post, "podHeader"));
            String podContent = jsonText(post, "podContent");
            // "[]" rather than "", so podContent always parses as a JSON array.
            article.setPodContent(podContent != null ? podContent : "[]");
            article.setPodFooter(orEmpty(jsonText(post, "podFooter")));
            article.setSponsors(orEmpty(jsonText(post, "sponsors")));
            article.setAuthors(orEmpty(jsonText(post, "authors")));
            String adSettings = jsonText(post, "dfpAdSettings");
            // Neither a missing key nor an empty string is stored; readers always find
            // adPageSettings.attrs.
            article.setDfpAdSettings(adSettings != null && !adSettings.isEmpty() ? adSettings : EMPTY_AD_SETTINGS);
            String zergnetId = text(post, "zergnetId");
            // "-1" is the site's own value for no widget, so a missing id and an explicit "-1" are
            // read the same way.
            article.setZergnetId(zergnetId.isEmpty() ? "-1" : zergnetId);
            article.setCrossPostAttribution(text(post, "crossPostAttribution"));
            article.setFacebookAppId(text(post, "facebookAppId"));
            article.setDisableInfiniteScroll(flag(post, "disableInfiniteScroll"));
            article.setDisableInArticleAdApp(flag(post, "disableInArticleAdApp"));
            article.setNextPostBlogroll(flag(post, "nextPostBlogroll"));
            // 0 when the key is absent or not a number.
            article.setNextPostBlogrollCount(post.optInt("nextPostBlogrollCount", 0));
            article.setUpdatedDate(flag(post, "updatedDate"));
            article.setContentRecommendation(text(post, "contentRecommendation"));
        } finally {
            if (ownTransaction) {
                realm.commitTransaction();
            }
            // the caller's own Realm handle keeps the row usable, as with Realm's per-thread instances
            realm.close();
        }

        // Only the opening article sets the next-article list; the articles appended after it
        // leave it as it is.
        if (isInitial && nextUrls != null) {
            nextUrls.clear();
            JSONArray nextPosts = response.optJSONArray("nextPosts");
            // A missing "nextPosts" and an empty one both leave nextUrls empty.
            for (int i = 0; nextPosts != null && i < nextPosts.length(); i++) {
                JSONObject next = nextPosts.optJSONObject(i);
                // Entries that are not objects, or that have no url that can be read, give "" and
                // are skipped.
                String path = next != null ? sitePath(text(next, "url")) : "";
                if (!path.isEmpty()) {
                    nextUrls.add(new NextArticle(path, text(next, "title"),
                            parseCarbonURL(text(next, "thumbnail"), context)));
                }
            }
        }
        return article;
    }

    /**
     * Replaces the stored on-air show with the one in requiredSections.widget_onair.articles[0]
     * ({"title", "on_air": {"phone"}}), the block that the homepage also carries. An empty articles
     * list clears it; without the block the stored rows stay as they are.
     *
     * @return all OnAir rows
     */
    public static RealmResults<OnAir> parseOnAirInfo(JSONObject response, Realm realm) {
        // Each level may be missing; any gap leaves the stored rows as they were and only returns
        // them.
        JSONObject sections = response != null ? response.optJSONObject("requiredSections") : null;
        JSONObject widget = sections != null ? sections.optJSONObject("widget_onair") : null;
        JSONArray shows = widget != null ? widget.optJSONArray("articles") : null;
        if (shows != null) {
            boolean ownTransaction = !realm.isInTransaction();
            if (ownTransaction) {
                realm.beginTransaction();
            }
            try {
                // The old rows are cleared first, so at most one OnAir row exists afterwards.
                // Shows after the first are ignored.
                realm.where(OnAir.class).findAll().deleteAllFromRealm();
                // An empty array, or a first item that is not an object, leaves the table empty.
                JSONObject show = shows.optJSONObject(0);
                if (show != null) {
                    OnAir onAir = realm.createObject(OnAir.class);
                    if (show.has("title")) {
                        // The title can carry HTML entities or tags; only its plain text is
                        // stored.
                        onAir.setName(Html.fromHtml(show.optString("title")).toString());
                    }
                    JSONObject info = show.optJSONObject("on_air");
                    if (info != null && info.has("phone")) {
                        onAir.setPhone(info.optString("phone"));
                    }
                    // Both flags are false when absent. Without an "on_air" object they keep the
                    // new row's defaults.
                    if (info != null) {
                        onAir.setGoToOnDemand(info.optBoolean("go_to_on_demand"));
                        onAir.setEnableAppChat(info.optBoolean("enable_app_chat"));
                    }
                }
            } finally {
                // The Realm belongs to the caller and is not closed here; the results returned are
                // read through it.
                if (ownTransaction) {
                    realm.commitTransaction();
                }
            }
        }
        return realm.where(OnAir.class).findAll();
    }

    /**
     * The article page's own styles (without the style tag).
     *
     * @param fontSize     top spacing of the page: larger while the listen-live bar shows a show on air
     * @param imageHeight  height in CSS px of the 3:2 image placeholders
     * @param linkColor    "#RRGGBB" of links and buttons
     * @param articleWidth the article's maximum width in em on wide screens
     * @param context      unused: the sizes follow the WebView's width through media queries
     */
    public static String generateCSS(String fontSize, int imageHeight, String linkColor, int articleWidth,
                                     Context context) {
        // fontSize is a CSS length placed as the body's top padding. imageHeight reserves space
        // for images that have not loaded, so the text does not jump when they arrive. The -15px
        // side margins undo the body's 15px padding for edge-to-edge blocks.
        return "body{margin:0;padding:" + fontSize + " 15px 15px;font-family:Roboto,sans-serif;font-size:16px;"
                + "line-height:1.5;color:#222;overflow-x:hidden;word-wrap:break-word;}"
                + "@media (min-width:600px){body{font-size:18px;}}"
                + "article{display:block;max-width:" + articleWidth + "em;margin:0 auto;}"
                + "a{color:" + linkColor + ";}"
                + "img{max-width:100%;height:auto;}"
                + "img.lazy{min-height:" + imageHeight + "px;}"
                + "h1.article{font-family:'Roboto Condensed',sans-serif;font-size:1.6em;line-height:1.2;margin:.5em 0;}"
                + "h2.article{font-size:.8em;font-weight:400;color:#5b5b5b;}"
                + ".full-width{margin-left:-15px;margin-right:-15px;}"
                + ".article-thumbnail{margin:0 -15px 1em;}.article-thumbnail img{width:100%;min-height:"
                + imageHeight + "px;object-fit:cover;}"
                + ".article-thumbnail figcaption{font-size:12px;color:#5b5b5b;padding:5px 15px;}"
                + ".author-image{display:inline-block;vertical-align:middle;}"
                + ".author-image a{display:inline-block;width:30px;height:30px;border-radius:50%;"
                + "background-size:cover;margin-right:6px;}"
                + "button.article{background:" + linkColor + ";color:#fff;border:none;border-radius:3px;"
                + "padding:10px 20px;font-weight:700;}"
                + "q.pullquote{display:block;font-size:1.3em;font-style:italic;border-left:4px solid " + linkColor
                + ";margin:1em 0;padding-left:12px;}"
                + ".listPostContainer{margin:1em 0;}.listPostNumber{float:left;font-size:2em;font-weight:700;"
                + "margin-right:10px;color:" + linkColor + ";}"
                + "ul.media-poll{list-style:none;padding:0;}ul.media-poll li{display:flex;margin:1em 0;}"
                + "ul.media-poll figure{margin:0 10px 0 0;width:40%;}"
                + ".photogallery-item .theframe{height:" + imageHeight + "px;background-position:center;"
                + "background-repeat:no-repeat;background-size:cover;}"
                + ".grid-photogallery .photogallery-container{display:flex;flex-wrap:wrap;}"
                + ".grid-photogallery .photogallery-item{width:50%;}"
                + ".image-button{position:relative;margin:1em 0;}.image-button figure{margin:0;height:"
                + imageHeight + "px;background-size:cover;background-position:center;}"
                + ".image-button .text{position:absolute;bottom:0;left:0;right:0;padding:10px 15px;"
                + "background:rgba(0,0,0,.55);color:#fff;}.image-button .label{font-size:12px;text-transform:uppercase;}"
                + ".post-sponsor img{max-width:150px;margin:5px;}"
                + ".dfp-bannerAd,[id^=div-dfp-bannerAd]{text-align:center;margin:1em auto;}"
                + "hr.articleDivider{border:none;border-top:6px solid #eee;margin:2em -15px;}"
                + "#ts_blogroll-afterpost .articles article{display:flex;align-items:center;margin:.5em 0;}"
                + "#ts_blogroll-afterpost figure{margin:0 10px 0 0;}"
                + "#ts_blogroll-afterpost .theframe{display:block;width:100px;height:66px;background-size:cover;}";
    }

    /**
     * Google Publisher Tag with prebid: defines googletag, window.pbjs, the slotIdMap of the page's slots
     * (by div id) and refreshSpecificPrebid(ids), which runs an auction for those slots and refreshes them.
     * Slots are displayed without a request (initial load is off) and fill on that refresh.
     *
     * @param dfpPath the network part of the ad-unit paths, e.g. "/6663"
     */
    public static String generateJavascriptForDFP(String domain, String dfpPath) {
        // Must come before the reveal, internal-ad and lazy scripts on the page, which use
        // slotIdMap, refreshSpecificPrebid and pbjs. Ids with no entry in slotIdMap are skipped,
        // and nothing is refreshed when none is left. send runs once: when the bids come back,
        // right away if prebid has no requestBids, or after 1500 ms (PREBID_TIMEOUT + 500),
        // whichever comes first.
        return "<script type='text/javascript'>"
                + "window.googletag=window.googletag||{cmd:[]};"
                + "window.pbjs=window.pbjs||{que:[]};"
                + "var slotIdMap={};var dfpNetworkPath='" + jsText(dfpPath) + "';var PREBID_TIMEOUT=1000;"
                + "googletag.cmd.push(function(){"
                + "googletag.pubads().disableInitialLoad();googletag.pubads().enableSingleRequest();"
                + "googletag.pubads().setTargeting('domain','" + jsText(domain) + "');googletag.enableServices();});"
                + "function refreshSpecificPrebid(ids){"
                + "var slots=[];for(var i=0;i<ids.length;i++){if(slotIdMap[ids[i]]){slots.push(slotIdMap[ids[i]]);}}"
                + "if(!slots.length){return;}var sent=false;"
                + "function send(){if(sent){return;}sent=true;googletag.cmd.push(function(){"
                + "if(pbjs.setTargetingForGPTAsync){pbjs.setTargetingForGPTAsync(ids);}googletag.pubads().refresh(slots);});}"
                + "pbjs.que.push(function(){if(pbjs.requestBids){pbjs.requestBids({adUnitCodes:ids,"
                + "timeout:PREBID_TIMEOUT,bidsBackHandler:send});}else{send();}});"
                + "setTimeout(send,PREBID_TIMEOUT+500);}"
                + "</script>"
                + "<script async src='" + GPT_URL + "'></script>"
                + "<script async src='" + PREBID_URL + "'></script>";
    }

    /**
     * Defines the global init(), which loads every img.lazy[data-src] when it comes near the screen
     * (all at once without IntersectionObserver). It runs when the page is ready; ArticleFragment calls
     * it again after each appended article.
     */
    public static String generateJavascriptForLazyLoadingImages() {
        // Images start loading 300px before they scroll into view. The observer is made once and
        // reused, so calling init() again only adds the new images. A loaded image loses data-src
        // and the lazy class, so later calls never pick it up again.
        return "<script type='text/javascript'>"
                + "function loadLazyImage(img){var src=img.getAttribute('data-src');if(src){"
                + "img.removeAttribute('data-src');img.src=src;img.classList.remove('lazy');}}"
                + "var lazyObserver=null;"
                + "function init(){var imgs=document.querySelectorAll('img.lazy[data-src]');"
                + "if(!('IntersectionObserver' in window)){for(var i=0;i<imgs.length;i++){loadLazyImage(imgs[i]);}return;}"
                + "if(!lazyObserver){lazyObserver=new IntersectionObserver(function(entries,observer){"
                + "entries.forEach(function(e){if(e.isIntersecting){observer.unobserve(e.target);loadLazyImage(e.target);}});"
                + "},{rootMargin:'300px 0px'});}"
                + "for(var j=0;j<imgs.length;j++){lazyObserver.observe(imgs[j]);}}"
                + "if(document.readyState==='loading'){document.addEventListener('DOMContentLoaded',init);}else{init();}"
                + "</script>";
    }

    /**
     * The reveal ad: once the reader has scrolled a screen down, a slot is added below the first article
     * (before its divider, else at the end of the page) and filled through refreshSpecificPrebid.
     *
     * @param dfpPathArticle the articles ad-unit path
     * @param context        unused: the slot's sizes follow the WebView's width
     */
    public static String generateJavascriptForRevealAdLogic(String dfpPathArticle, Context context) {
        // revealAdShown limits this to one slot per page. It fires once scrollY reaches one screen
        // height, e.g. 800px on an 800px-tall view. Screens at least 728px wide ask for 728x90 or
        // 300x250, narrower ones for 300x250 or 320x480.
        return "<script type='text/javascript'>"
                + "var revealAdShown=false;"
                + "window.addEventListener('scroll',function(){"
                + "if(revealAdShown||window.scrollY<window.innerHeight){return;}revealAdShown=true;"
                + "var div=document.createElement('div');div.id='div-dfp-reveal';div.className='dfp-bannerAd dfp-reveal';"
                + "var divider=document.querySelector('hr.articleDivider');"
                + "if(divider){divider.parentNode.insertBefore(div,divider);}else{document.body.appendChild(div);}"
                + "window.pbjs.que.push(function(){googletag.cmd.push(function(){"
                + "var sizes=window.innerWidth>=728?[[728,90],[300,250]]:[[300,250],[320,480]];"
                + "var slot=googletag.defineSlot('" + jsText(dfpPathArticle) + "',sizes,'div-dfp-reveal')"
                + ".setTargeting('pos',['reveal']).addService(googletag.pubads());"
                + "slotIdMap['div-dfp-reveal']=slot;googletag.display('div-dfp-reveal');"
                + "refreshSpecificPrebid(['div-dfp-reveal']);});});"
                + "});"
                + "</script>";
    }

    /**
     * The Facebook SDK, parsing XFBML embeds once it has loaded.
     */
    public static String generateJavascriptForFacebook(String facebookAppId) {
        // fbAsyncInit is defined before the SDK script so that the SDK finds it when it has
        // loaded. The appId is escaped for its quoted string.
        return "<div id='fb-root'></div>"
                + "<script type='text/javascript'>window.fbAsyncInit=function(){"
                + "FB.init({appId:'" + jsText(facebookAppId) + "',xfbml:true,version:'v18.0'});};</script>"
                + "<script async defer crossorigin='anonymous' src='" + FACEBOOK_SDK_URL + "'></script>";
    }

    /**
     * The station's own promotions above and below an article: house-ad slots in
     * #internal-ads-header-{i} and #internal-ads-footer-{i}, targeted like the article's other slots.
     * The script waits for those divs, which follow it in the page.
     */
    public static String generateJavascriptForInternalAds(Article article, int articleIndex, Context context) {
        // Without a context the slot path is "" and, without an article id, postid targeting is
        // "".
        String path = context != null ? Utility.buildDFPPath("articles", context) : "";
        String postId = article != null && article.getId() != null ? article.getId() : "";
        // Checks for the divs every 100 ms for at most 100 tries (about 10 s). Each place is
        // filled at most once. Ids carry the index, so appended articles do not share slots. kw
        // targeting is added only when a global kws{index} exists.
        return "<script type='text/javascript'>"
                + "(function(index){var filled={};"
                + "function fill(){var ids=[];['header','footer'].forEach(function(place){"
                + "var box=document.getElementById('internal-ads-'+place+'-'+index);if(filled[place]||!box){return;}"
                + "filled[place]=true;var id='div-internal-ads-'+place+'-'+index;"
                + "var div=document.createElement('div');div.id=id;box.appendChild(div);"
                + "googletag.cmd.push(function(){var slot=googletag.defineSlot('" + jsText(path) + "','fluid',id)"
                + ".setTargeting('pos',['internal'+place]).setTargeting('postid','" + jsText(postId) + "')"
                + ".addService(googletag.pubads());"
                + "if(window['kws'+index]){slot.setTargeting('kw',window['kws'+index]);}"
                + "slotIdMap[id]=slot;googletag.display(id);});ids.push(id);});"
                + "if(ids.length){window.pbjs.que.push(function(){googletag.cmd.push(function(){refreshSpecificPrebid(ids);});});}"
                + "return filled.header&&filled.footer;}"
                + "var tries=0;(function wait(){if(!fill()&&++tries<100){setTimeout(wait,100);}})();"
                + "})(" + articleIndex + ");"
                + "</script>";
    }

    /**
     * A Zergnet recommendation widget (ZERG.domain and ZERG.user are set in the page head); the loader
     * is added once and fills every widget on the page.
     */
    public static String generateJavascriptForZergnet() {
        // Only the first call adds the loader; later widgets ask an already loaded ZERG to
        // refresh, so the script is never loaded twice.
        return "<div class='zergnet-widget zergentity'></div>"
                + "<script type='text/javascript'>(function(){"
                + "if(document.getElementById('zergnet-loader')){if(window.ZERG&&ZERG.refresh){ZERG.refresh();}return;}"
                + "var s=document.createElement('script');s.id='zergnet-loader';s.async=true;"
                + "s.src='" + ZERGNET_URL + "';document.body.appendChild(s);})();</script>";
    }

    /**
     * A Taboola "below article" placement for the article at articleIndex; appended articles first tell
     * Taboola that a new page (their URL) is shown.
     */
    public static String generateJavascriptForTaboola(int articleIndex, String articleUrl) {
        // The index keeps containers and placement names unique on a page. Only index 0 skips the
        // newPageLoad notice, being the page Taboola was opened with.
        String container = "taboola-below-article-thumbnails-" + articleIndex;
        return "<div id='" + container + "'></div>"
                + "<script type='text/javascript'>window._taboola=window._taboola||[];"
                + (articleIndex > 0 ? "_taboola.push({notify:'newPageLoad'});_taboola.push({article:'auto',url:'"
                + jsText(articleUrl) + "'});" : "")
                + "_taboola.push({mode:'thumbnails-a',container:'" + container + "',placement:'Below Article Thumbnails "
                + articleIndex + "',target_type:'mix'});"
                + "_taboola.push({flush:true});</script>";
    }

    // ---- JSON helpers ----

    /** The value as text: "" when absent or null. */
    private static String text(JSONObject obj, String key) {
        // isNull is true for an absent key and for JSON null, so a JSON null never becomes the
        // text "null".
        return obj.isNull(key) ? "" : obj.optString(key, "");
    }

    /** A nested JSON value as its JSON text (a string value is kept as it is); null when absent. */
    private static String jsonText(JSONObject obj, String key) {
        if (obj.isNull(key)) {
            return null;
        }
        Object value = obj.opt(key);
        // A string value is returned unquoted: "abc" stays abc, not "\"abc\"".
        return value instanceof String ? (String) value : value.toString();
    }

    private static String orEmpty(String value) {
        return value != null ? value : "";
    }

    /** A boolean that may also be sent as a number or as "true"/"1"/"yes". */
    private static boolean flag(JSONObject obj, String key) {
        Object value = obj.opt(key);
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        if (value instanceof Number) {
            // Truncates toward zero: 0 and 0.5 give false, 1 and 2 give true.
            return ((Number) value).intValue() != 0;
        }
        if (value instanceof String) {
            // Locale.US keeps lowercasing independent of the device's language.
            String s = ((String) value).trim().toLowerCase(Locale.US);
            return s.equals("true") || s.equals("1") || s.equals("yes");
        }
        return false;
    }

    /** "yyyy-MM-dd'T'HH:mm:ss" in GMT to epoch ms; now when missing or unreadable. */
    private static long parseDateGMT(String value) {
        // A new format on each call, as SimpleDateFormat is not safe to share between threads.
        // text() never gives null, so a missing date arrives as "" and ends in the ParseException
        // branch.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("GMT"));
        try {
            return format.parse(value).getTime();
        } catch (ParseException e) {
            return System.currentTimeMillis();
        }
    }

    /** The site path (with any query) of a next-post URL, which may also be absolute. */
    private static String sitePath(String url) {
        if (url.startsWith("http://") || url.startsWith("https://") || url.startsWith("//")) {
            try {
                URI uri = new URI(url);
                String path = uri.getRawPath() == null || uri.getRawPath().isEmpty() ? "/" : uri.getRawPath();
                return uri.getRawQuery() != null ? path + "?" + uri.getRawQuery() : path;
            } catch (Exception e) {
                return "";
            }
        }
        // "a/b/" becomes "/a/b/"; "" stays "".
        return url.isEmpty() || url.startsWith("/") ? url : "/" + url;
    }

    /** Text safe inside a single-quoted JavaScript string in an HTML page. */
    private static String jsText(String value) {
        if (value == null) {
            return "";
        }
        // Backslashes are doubled first, so the escapes added after them are not doubled again.
        // "<" becomes \x3c, so a value holding "</script>" cannot end the script element. "O'Neil"
        // becomes O\'Neil.
        return value.replace("\\", "\\\\").replace("'", "\\'").replace("\n", "\\n").replace("<", "\\x3c");
    }
}

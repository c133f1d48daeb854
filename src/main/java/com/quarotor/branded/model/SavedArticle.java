/*
 * Mirrors the current user's saved articles from Parse into Realm: downloadAndImportSavedArticles
 * queries the UserSavedArticle class, wipes every local SavedArticle row, writes one row per
 * result and then calls the listener. The fields have no setters, so that import is the only code
 * here that fills them. The listener is called whether the download succeeds, fails or is skipped
 * for lack of a user, so it cannot tell these cases apart.
 */
package com.quarotor.branded.model;

import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import io.realm.Realm;
import io.realm.RealmObject;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * An article the user saved to their account (Parse class UserSavedArticle), kept in Realm.
 */
public class SavedArticle extends RealmObject {
    private String url;
    private String title;
    private String date;
    /**
     * Milliseconds since the epoch, or 0 when the Parse object has no dateGMT date.
     */
    private long dateGMT;
    /**
     * Filled from the Parse field articleId, not from the Parse objectId.
     */
    private String id;
    private String podContent;
    private String podHeader;
    private String podHeaderType;
    private String thumbnail;
    private String caption;
    private String dfpAdSettings;
    private String zergnetId;
    private String crossPostAttribution;
    private String sponsors;
    private String podFooter;
    private String facebookAppId;
    private String authors;
    private boolean disableInfiniteScroll;
    private boolean disableInArticleAdApp;

    /**
     * Replaces the saved articles in Realm with the user's UserSavedArticle objects (saved under the user or the
     * user's email address), then tells the listener.
     */
    public static void downloadAndImportSavedArticles(final OnSavedArticlesDownloadCompleteListener listener) {
        ParseUser user = ParseUser.getCurrentUser();
        // With no signed-in user the listener is called at once and the Realm rows are left as
        // they are, not cleared.
        if (user == null) {
            listener.onSavedArticlesDownloadComplete();
            return;
        }

        List<ParseQuery<ParseObject>> queries = new ArrayList<>();
        ParseQuery<ParseObject> userQuery = ParseQuery.getQuery("UserSavedArticle");
        userQuery.whereEqualTo("user", user);
        queries.add(userQuery);
        // An article saved by email address rather than by user pointer is found only through this
        // second query, which is skipped when the user has no emailAddress string.
        if (user.getString("emailAddress") != null) {
            ParseQuery<ParseObject> emailQuery = ParseQuery.getQuery("UserSavedArticle");
            emailQuery.whereEqualTo("emailAddress", user.getString("emailAddress"));
            queries.add(emailQuery);
        }

        // The or-query gives each matching object once even when it matches both clauses; on an
        // error the Realm rows are left unchanged.
        ParseQuery.or(queries).findInBackground((objects, e) -> {
            if (e == null) {
                Realm realm = Realm.getDefaultInstance();
                realm.beginTransaction();
                // Deleting inside the same transaction that creates the new rows makes the import
                // a replacement, not a merge; an empty result leaves no saved articles.
                realm.where(SavedArticle.class).findAll().deleteAllFromRealm();
                for (ParseObject object : objects) {
                    SavedArticle article = realm.createObject(SavedArticle.class);
                    article.url = object.getString("url");
                    article.title = object.getString("title");
                    article.date = object.getString("date");
                    Date dateGMT = object.getDate("dateGMT");
                    // A missing date becomes 0; for example a date one second after the epoch is
                    // stored as 1000.
                    article.dateGMT = dateGMT != null ? dateGMT.getTime() : 0;
                    article.id = object.getString("articleId");
                    article.podContent = object.getString("podContent");
                    article.podHeader = object.getString("podHeader");
                    article.podHeaderType = object.getString("podHeaderType");
                    article.thumbnail = object.getString("thumbnail");
                    article.caption = object.getString("caption");
                    article.dfpAdSettings = object.getString("dfpAdSettings");
                    article.zergnetId = object.getString("zergnetId");
                    article.crossPostAttribution = object.getString("crossPostAttribution");
                    article.sponsors = object.getString("sponsors");
                    article.podFooter = object.getString("podFooter");
                    article.facebookAppId = object.getString("facebookAppId");
                    article.authors = object.getString("authors");
                    // getBoolean gives false when the field is missing, so both flags default to
                    // off.
                    article.disableInfiniteScroll = object.getBoolean("disableInfiniteScroll");
                    article.disableInArticleAdApp = object.getBoolean("disableInArticleAdApp");
                }
                realm.commitTransaction();
                // Each getDefaultInstance call must be balanced by close, done here after the
                // commit.
                realm.close();
            }
            listener.onSavedArticlesDownloadComplete();
        });
    }

    public String getUrl() {
        return url;
    }

    public String getTitle() {
        return title;
    }

    public String getDate() {
        return date;
    }

    public long getDateGMT() {
        return dateGMT;
    }

    public String getId() {
        return id;
    }

    public String getPodContent() {
        return podContent;
    }

    public String getPodHeader() {
        return podHeader;
    }

    public String getPodHeaderType() {
        return podHeaderType;
    }

    public String getThumbnail() {
        return thumbnail;
    }

    public String getCaption() {
        return caption;
    }

    public String getDfpAdSettings() {
        return dfpAdSettings;
    }

    public String getZergnetId() {
        return zergnetId;
    }

    public String getCrossPostAttribution() {
        return crossPostAttribution;
    }

    public String getSponsors() {
        return sponsors;
    }

    public String getPodFooter() {
        return podFooter;
    }

    public String getFacebookAppId() {
        return facebookAppId;
    }

    public String getAuthors() {
        return authors;
    }

    public boolean isDisableInfiniteScroll() {
        return disableInfiniteScroll;
    }

    public boolean isDisableInArticleAdApp() {
        return disableInArticleAdApp;
    }
}

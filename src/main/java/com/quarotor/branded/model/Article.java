package com.quarotor.branded.model;

import io.realm.RealmObject;

/**
 * An article of the site, as parsed from its Carbon JSON by CarbonHelper.parseArticle.
 * The pod fields hold the JSON text of the article's pods. Text fields that callers use
 * without a null check start with a value, and their setters turn null into that value.
 */
public class Article extends RealmObject {
    private String id;
    private String title = "";
    private String date = "";
    private long dateGMT;
    private String url = "";
    private String thumbnail = "";
    private String caption = "";
    private String podHeaderType = "";
    private String podHeader;
    private String podContent;
    private String podFooter = "";
    private String sponsors = "";
    private String authors = "";
    private String dfpAdSettings = "{}";
    private String zergnetId = "-1";
    private String crossPostAttribution = "";
    private String facebookAppId = "";
    private boolean disableInfiniteScroll;
    private boolean disableInArticleAdApp;
    private boolean nextPostBlogroll;
    private int nextPostBlogrollCount;
    private boolean updatedDate;
    private String contentRecommendation = "";

    /** The site's post id. */
    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title != null ? title : "";
    }

    /** The display date, e.g. "December 5, 2026". */
    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    /** The publication time in epoch milliseconds. */
    public long getDateGMT() {
        return dateGMT;
    }

    public void setDateGMT(long dateGMT) {
        this.dateGMT = dateGMT;
    }

    /** The article's absolute site URL. */
    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url != null ? url : "";
    }

    public String getThumbnail() {
        return thumbnail;
    }

    public void setThumbnail(String thumbnail) {
        this.thumbnail = thumbnail;
    }

    public String getCaption() {
        return caption;
    }

    public void setCaption(String caption) {
        this.caption = caption != null ? caption : "";
    }

    /** "singlePostImage" or "articleThumbnail" show the thumbnail; other types render podHeader. */
    public String getPodHeaderType() {
        return podHeaderType;
    }

    public void setPodHeaderType(String podHeaderType) {
        this.podHeaderType = podHeaderType;
    }

    /** JSON array of pod items, or null. */
    public String getPodHeader() {
        return podHeader;
    }

    public void setPodHeader(String podHeader) {
        this.podHeader = podHeader;
    }

    /** JSON array of pod items: [{"type", "data"}]. */
    public String getPodContent() {
        return podContent;
    }

    public void setPodContent(String podContent) {
        this.podContent = podContent;
    }

    /** JSON object {"type", "data": {href, title, imageUrl, align}}, or "". */
    public String getPodFooter() {
        return podFooter;
    }

    public void setPodFooter(String podFooter) {
        this.podFooter = podFooter;
    }

    /** JSON array [{imageUrl, link}], or "". */
    public String getSponsors() {
        return sponsors;
    }

    public void setSponsors(String sponsors) {
        this.sponsors = sponsors;
    }

    /** JSON array (or object) of {name, thumbnail, url}, or "". */
    public String getAuthors() {
        return authors;
    }

    public void setAuthors(String authors) {
        this.authors = authors;
    }

    /** JSON object {"adPageSettings": {"attrs": {...}}}. */
    public String getDfpAdSettings() {
        return dfpAdSettings;
    }

    public void setDfpAdSettings(String dfpAdSettings) {
        this.dfpAdSettings = dfpAdSettings != null ? dfpAdSettings : "{}";
    }

    /** "-1" means none. */
    public String getZergnetId() {
        return zergnetId;
    }

    public void setZergnetId(String zergnetId) {
        this.zergnetId = zergnetId != null ? zergnetId : "-1";
    }

    /** HTML, or "". */
    public String getCrossPostAttribution() {
        return crossPostAttribution;
    }

    public void setCrossPostAttribution(String crossPostAttribution) {
        this.crossPostAttribution = crossPostAttribution;
    }

    public String getFacebookAppId() {
        return facebookAppId;
    }

    public void setFacebookAppId(String facebookAppId) {
        this.facebookAppId = facebookAppId;
    }

    public boolean isDisableInfiniteScroll() {
        return disableInfiniteScroll;
    }

    public void setDisableInfiniteScroll(boolean disableInfiniteScroll) {
        this.disableInfiniteScroll = disableInfiniteScroll;
    }

    public boolean isDisableInArticleAdApp() {
        return disableInArticleAdApp;
    }

    public void setDisableInArticleAdApp(boolean disableInArticleAdApp) {
        this.disableInArticleAdApp = disableInArticleAdApp;
    }

    /** Whether the "More From" list of the next articles follows the article. */
    public boolean isNextPostBlogroll() {
        return nextPostBlogroll;
    }

    public void setNextPostBlogroll(boolean nextPostBlogroll) {
        this.nextPostBlogroll = nextPostBlogroll;
    }

    /** How many next articles that list shows. */
    public int getNextPostBlogrollCount() {
        return nextPostBlogrollCount;
    }

    public void setNextPostBlogrollCount(int nextPostBlogrollCount) {
        this.nextPostBlogrollCount = nextPostBlogrollCount;
    }

    /** Whether the date is the date of an update. */
    public boolean isUpdatedDate() {
        return updatedDate;
    }

    public void setUpdatedDate(boolean updatedDate) {
        this.updatedDate = updatedDate;
    }

    /** "zergnet", otherwise Taboola. */
    public String getContentRecommendation() {
        return contentRecommendation;
    }

    public void setContentRecommendation(String contentRecommendation) {
        this.contentRecommendation = contentRecommendation != null ? contentRecommendation : "";
    }
}

package com.quarotor.branded.model;

/**
 * One of the articles that follow an article (its "nextPosts"), for infinite scroll and the
 * "More From" list.
 */
public class NextArticle {
    private final String url;
    private final String title;
    private final String thumbnail;

    /**
     * @param url       the article's site-relative path, e.g. "/2026/12/05/holiday-road-trip-playlist/"
     * @param title     the article's title
     * @param thumbnail the absolute URL of its image
     */
    public NextArticle(String url, String title, String thumbnail) {
        this.url = url;
        this.title = title;
        this.thumbnail = thumbnail;
    }

    public String getUrl() {
        return url;
    }

    public String getTitle() {
        return title;
    }

    public String getThumbnail() {
        return thumbnail;
    }
}

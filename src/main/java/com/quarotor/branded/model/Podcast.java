/*
 * Holds one podcast episode as a Realm row: its id, the id string of its playlist, the audio URL,
 * four text fields plus an image URL, a date and a duration, each reached only through plain
 * getters and setters. The five text fields start as empty strings, while the ids, podcastURL and
 * date start null and duration starts at 0.
 */
package com.quarotor.branded.model;

import java.util.Date;

import io.realm.RealmObject;

/**
 * A podcast episode of a playlist, as downloaded from the site.
 * Text fields start empty because callers call isEmpty() on them.
 */
public class Podcast extends RealmObject {
    private String podcastId;
    /**
     * The playlist is kept as an id string, not a Realm link, so nothing here keeps it in step
     * with a PodcastPlaylist row.
     */
    private String playlistId;
    private String podcastURL;
    /**
     * A setter given null stores null, so the empty-string default that callers rely on holds only
     * until then.
     */
    private String title = "";
    private String summary = "";
    private Date date;
    private int duration;
    private String segment = "";
    private String show = "";
    private String imageURL = "";

    public String getPodcastId() {
        return podcastId;
    }

    /**
     * On a Podcast already stored in Realm, this and every other setter must run inside a write
     * transaction.
     */
    public void setPodcastId(String podcastId) {
        this.podcastId = podcastId;
    }

    public String getPlaylistId() {
        return playlistId;
    }

    public void setPlaylistId(String playlistId) {
        this.playlistId = playlistId;
    }

    public String getPodcastURL() {
        return podcastURL;
    }

    public void setPodcastURL(String podcastURL) {
        this.podcastURL = podcastURL;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getSummary() {
        return summary;
    }

    public void setSummary(String summary) {
        this.summary = summary;
    }

    public Date getDate() {
        return date;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    /** Duration in minutes. */
    public int getDuration() {
        return duration;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    public String getSegment() {
        return segment;
    }

    public void setSegment(String segment) {
        this.segment = segment;
    }

    public String getShow() {
        return show;
    }

    public void setShow(String show) {
        this.show = show;
    }

    public String getImageURL() {
        return imageURL;
    }

    public void setImageURL(String imageURL) {
        this.imageURL = imageURL;
    }
}

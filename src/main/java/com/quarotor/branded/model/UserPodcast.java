/*
 * Records a user's copy of an episode in Realm: the same episode fields as Podcast except
 * playlistId, plus the local file path and the listening progress. Text fields and downloadPath
 * start as empty strings, so a new row counts as not downloaded until setDownloadPath is given a
 * path. Only the shared podcastId and podcastURL strings tie a row to its Podcast.
 */
package com.quarotor.branded.model;

import java.util.Date;

import io.realm.RealmObject;

/**
 * A podcast the user has listened to or downloaded: its saved progress and local file.
 * downloadPath is "" until the episode is downloaded (PodcastService queries notEqualTo("downloadPath", "")).
 */
public class UserPodcast extends RealmObject {
    private String podcastURL;
    private String downloadPath = "";
    /**
     * Starts at 0.0; for example 0.25 means a quarter of the duration has been played. The setter
     * stores any double as given, so out-of-range values are not rejected here.
     */
    private double progressTime;
    private String podcastId;
    private String title = "";
    private String summary = "";
    private Date date;
    private int duration;
    private String segment = "";
    private String show = "";
    private String imageURL = "";

    public String getPodcastURL() {
        return podcastURL;
    }

    public void setPodcastURL(String podcastURL) {
        this.podcastURL = podcastURL;
    }

    public String getDownloadPath() {
        return downloadPath;
    }

    /**
     * Pass a path, or the empty string to mark the episode as not downloaded; null would be
     * neither a path nor that empty marker.
     */
    public void setDownloadPath(String downloadPath) {
        this.downloadPath = downloadPath;
    }

    /** Progress as a fraction of the duration, 0.0 to 1.0. */
    public double getProgressTime() {
        return progressTime;
    }

    public void setProgressTime(double progressTime) {
        this.progressTime = progressTime;
    }

    public String getPodcastId() {
        return podcastId;
    }

    public void setPodcastId(String podcastId) {
        this.podcastId = podcastId;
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

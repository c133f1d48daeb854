/*
 * Holds one episode's fields in plain mutable fields, each read and written through its own getter
 * and setter with no checks or conversion. Fields never set stay null and the duration stays 0, so
 * readers of a partly filled podcast must allow for both.
 */
package com.quarotor.branded.model;

import java.util.Date;

/**
 * A podcast detached from Realm: built from a Podcast or a UserPodcast.
 */
public class GenericPodcast {
    private String podcastId;
    private String playlistId;
    private String title;
    private String summary;
    /**
     * The setter keeps the Date object it is given and the getter returns that same object, so
     * changing it from outside changes this podcast's date too.
     */
    private Date date;
    /**
     * Stays 0 until setDuration is called; the getter's comment gives the unit.
     */
    private int duration;
    private String segment;
    private String show;
    private String imageURL;
    /**
     * Accepts any string, null included; nothing here checks that it is a URL.
     */
    private String podcastURL;

    public String getPodcastId() {
        return podcastId;
    }

    public void setPodcastId(String podcastId) {
        this.podcastId = podcastId;
    }

    public String getPlaylistId() {
        return playlistId;
    }

    public void setPlaylistId(String playlistId) {
        this.playlistId = playlistId;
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

    public String getPodcastURL() {
        return podcastURL;
    }

    public void setPodcastURL(String podcastURL) {
        this.podcastURL = podcastURL;
    }
}

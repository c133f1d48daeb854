/*
 * Holds one playlist as a Realm row: its id, title, description, thumbnail and an updated date.
 * Description and thumbnail start as empty strings, but title starts null, so getTitle can return
 * null where the other text getters return empty.
 */
package com.quarotor.branded.model;

import java.util.Date;

import io.realm.RealmObject;

/**
 * A podcast playlist (show feed) from the site.
 */
public class PodcastPlaylist extends RealmObject {
    /**
     * Podcast rows refer back to a playlist only by storing this same id string.
     */
    private String playlistId;
    private String title;
    private String description = "";
    private String thumbnail = "";
    private Date updated;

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

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getThumbnail() {
        return thumbnail;
    }

    public void setThumbnail(String thumbnail) {
        this.thumbnail = thumbnail;
    }

    public void setUpdated(Date updated) {
        this.updated = updated;
    }
}

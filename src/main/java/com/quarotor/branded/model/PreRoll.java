/*
 * Holds the three strings of a pre-roll video ad setting: the video, the impression and the
 * confirmation URL. All start null and are stored exactly as given, so callers must handle null
 * for each.
 */
package com.quarotor.branded.model;

import io.realm.RealmObject;

/**
 * The pre-roll video ad settings downloaded from the site.
 */
public class PreRoll extends RealmObject {
    private String video;
    private String impression;
    private String confirmationURL;

    public String getVideo() {
        return video;
    }

    public void setVideo(String video) {
        this.video = video;
    }

    public String getImpression() {
        return impression;
    }

    public void setImpression(String impression) {
        this.impression = impression;
    }

    public String getConfirmationURL() {
        return confirmationURL;
    }

    public void setConfirmationURL(String confirmationURL) {
        this.confirmationURL = confirmationURL;
    }
}

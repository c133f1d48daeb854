/*
 * Stores two live-stream addresses, one for HLS and one for a PLS playlist, as plain Realm strings
 * that start null and are not validated here.
 */
package com.quarotor.branded.model;

import io.realm.RealmObject;

/**
 * The live stream URLs downloaded from the site.
 */
public class StreamingPlayer extends RealmObject {
    private String hlsUrl;
    private String plsUrl;

    public String getHlsUrl() {
        return hlsUrl;
    }

    public void setHlsUrl(String hlsUrl) {
        this.hlsUrl = hlsUrl;
    }

    public String getPlsUrl() {
        return plsUrl;
    }

    public void setPlsUrl(String plsUrl) {
        this.plsUrl = plsUrl;
    }
}

/*
 * Stores the station's call sign and its primisId as two plain Realm strings; both start null and
 * are kept exactly as set, with no check on either.
 */
package com.quarotor.branded.model;

import io.realm.RealmObject;

/**
 * The station's site information downloaded from the site.
 */
public class SiteInfo extends RealmObject {
    private String callSign;
    private String primisId;

    public String getCallSign() {
        return callSign;
    }

    public void setCallSign(String callSign) {
        this.callSign = callSign;
    }

    public String getPrimisId() {
        return primisId;
    }

    public void setPrimisId(String primisId) {
        this.primisId = primisId;
    }
}

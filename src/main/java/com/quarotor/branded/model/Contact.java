/*
 * Realm model holding a single field: the media submission email address from the station's
 * contact details.
 */
package com.quarotor.branded.model;

import io.realm.RealmObject;

/**
 * The station's contact details downloaded from the site.
 */
public class Contact extends RealmObject {
    private String mediaSubmissionEmail;

    public String getMediaSubmissionEmail() {
        return mediaSubmissionEmail;
    }

    public void setMediaSubmissionEmail(String mediaSubmissionEmail) {
        this.mediaSubmissionEmail = mediaSubmissionEmail;
    }
}

package com.quarotor.branded.model;

import io.realm.RealmObject;

/**
 * A push alert channel (a podcast playlist id) and whether the user has it on.
 */
public class AlertChannel extends RealmObject {
    private String name;
    private boolean enabled;

    public void setName(String name) {
        this.name = name;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
}

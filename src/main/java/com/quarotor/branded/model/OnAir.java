package com.quarotor.branded.model;

import io.realm.RealmObject;

/**
 * The show currently on air, from the site's homepage widget.
 */
public class OnAir extends RealmObject {
    private String name;
    private String phone;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }
}

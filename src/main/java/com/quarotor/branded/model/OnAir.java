package com.quarotor.branded.model;

import io.realm.RealmObject;

/**
 * The show currently on air, from the site's homepage widget.
 */
public class OnAir extends RealmObject {
    private String name;
    private String phone;
    private boolean goToOnDemand;
    private boolean enableAppChat;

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

    /**
     * True while the station is off the air and listeners are sent to its podcasts.
     */
    public boolean isGoToOnDemand() {
        return goToOnDemand;
    }

    public void setGoToOnDemand(boolean goToOnDemand) {
        this.goToOnDemand = goToOnDemand;
    }

    /**
     * True when the show takes messages from the app.
     */
    public boolean isEnableAppChat() {
        return enableAppChat;
    }

    public void setEnableAppChat(boolean enableAppChat) {
        this.enableAppChat = enableAppChat;
    }
}

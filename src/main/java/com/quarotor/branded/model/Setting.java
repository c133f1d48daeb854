/*
 * Stores one setting as a name and value string pair; nothing here keeps names unique, and both
 * start null, so a lookup by name may find none or several.
 */
package com.quarotor.branded.model;

import io.realm.RealmObject;

/**
 * A named app setting downloaded from the site.
 */
public class Setting extends RealmObject {
    private String settingName;
    private String settingValue;

    public String getSettingName() {
        return settingName;
    }

    public void setSettingName(String settingName) {
        this.settingName = settingName;
    }

    public String getSettingValue() {
        return settingValue;
    }

    public void setSettingValue(String settingValue) {
        this.settingValue = settingValue;
    }
}

package com.quarotor.branded.model;

import io.realm.RealmObject;

/**
 * An article of the site.
 */
public class Article extends RealmObject {
}

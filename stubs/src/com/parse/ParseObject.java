// Stand-in for the Parse Android SDK's com.parse.ParseObject: an object kept by the in-process Parse server.
package com.parse;

import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * Fields live in this instance until a save sends the changed ones to the in-process server (see ParseServer).
 * Objects that a query returns are new instances; their pointer fields (a ParseObject put as a value) come back as
 * objects of the pointed-to class with only an objectId, whose getters return nothing.
 */
public class ParseObject {
    private final String className;
    private final Map<String, Object> fields = new LinkedHashMap<>();
    private final Set<String> dirtyKeys = new LinkedHashSet<>();
    private String objectId;
    private Date createdAt;

    public ParseObject(String className) {
        if (className == null) {
            throw new IllegalArgumentException("You must specify a Parse class name when creating a new ParseObject.");
        }
        this.className = className;
    }

    public String getClassName() {
        return className;
    }

    public synchronized String getObjectId() {
        return objectId;
    }

    public void put(String key, Object value) {
        if (key == null) {
            throw new IllegalArgumentException("key may not be null.");
        }
        if (value == null) {
            throw new IllegalArgumentException("value may not be null.");
        }
        synchronized (this) {
            fields.put(key, value);
            dirtyKeys.add(key);
        }
    }

    public synchronized Object get(String key) {
        return fields.get(key);
    }

    public synchronized boolean has(String key) {
        return fields.containsKey(key);
    }

    public String getString(String key) {
        Object value = get(key);
        return value instanceof String ? (String) value : null;
    }

    public boolean getBoolean(String key) {
        Object value = get(key);
        return value instanceof Boolean && (Boolean) value;
    }

    public Date getDate(String key) {
        Object value = get(key);
        return value instanceof Date ? (Date) value : null;
    }

    public void saveInBackground() {
        saveInBackground(null);
    }

    public void saveInBackground(SaveCallback callback) {
        final ParseException error = ParseServer.save(this);
        if (callback != null) {
            ParseServer.post(() -> callback.done(error));
        }
    }

    public void deleteInBackground(DeleteCallback callback) {
        final ParseException error = ParseServer.delete(this);
        if (callback != null) {
            ParseServer.post(() -> callback.done(error));
        }
    }

    // ---- for ParseServer and the subclasses ----

    synchronized void setObjectId(String objectId) {
        this.objectId = objectId;
    }

    synchronized Map<String, Object> copyOfDirtyFields() {
        Map<String, Object> dirty = new HashMap<>();
        for (String key : dirtyKeys) {
            dirty.put(key, fields.get(key));
        }
        return dirty;
    }

    /** After a save: the server's id and creation date; nothing is left to send. */
    synchronized void savedAs(String objectId, Date createdAt) {
        this.objectId = objectId;
        this.createdAt = createdAt;
        dirtyKeys.clear();
    }

    /** Takes the server's copy: its id, creation date and all its fields. */
    synchronized void loadFromServer(String objectId, Date createdAt, Map<String, Object> serverFields) {
        this.objectId = objectId;
        this.createdAt = createdAt;
        fields.clear();
        fields.putAll(serverFields);
        dirtyKeys.clear();
    }

    /** A new, empty instance of the class that the SDK uses for this class name. */
    static ParseObject create(String className) {
        if (ParseUser.CLASS_NAME.equals(className)) {
            return new ParseUser();
        }
        if (ParseInstallation.CLASS_NAME.equals(className)) {
            return new ParseInstallation();
        }
        return new ParseObject(className);
    }
}

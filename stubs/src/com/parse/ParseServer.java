// Stand-in for the Parse server that the Parse Android SDK talks to: one process-wide, in-memory store.
package com.parse;

import android.os.Handler;
import android.os.Looper;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Rows by class name (_User, _Installation, the app's classes), in creation order, guarded by one lock. A row keeps a
 * copy of the saved fields; a ParseObject value is kept as a pointer (class name and objectId). The current user and
 * the current installation live here too, so that Parse.resetForTest clears everything.
 */
final class ParseServer {
    private static final Object LOCK = new Object();
    private static final Map<String, LinkedHashMap<String, Row>> TABLES = new HashMap<>();
    private static final SecureRandom RANDOM = new SecureRandom();
    private static final String ALPHANUMERICS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";

    private static ParseUser currentUser;
    private static ParseInstallation currentInstallation;

    private ParseServer() {
    }

    private static final class Row {
        final String objectId;
        final Date createdAt;
        final Map<String, Object> fields = new HashMap<>();
        String password;
        boolean anonymous;

        Row(String objectId, Date createdAt) {
            this.objectId = objectId;
            this.createdAt = createdAt;
        }
    }

    private static final class Pointer {
        final String className;
        final String objectId;

        Pointer(String className, String objectId) {
            this.className = className;
            this.objectId = objectId;
        }
    }

    /** Runs a callback on the main thread, as the SDK does. */
    static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    static void reset() {
        synchronized (LOCK) {
            TABLES.clear();
            currentUser = null;
            currentInstallation = null;
        }
    }

    // ---- objects ----

    static ParseException save(ParseObject object) {
        synchronized (LOCK) {
            return saveLocked(object, Collections.newSetFromMap(new IdentityHashMap<>()));
        }
    }

    private static ParseException saveLocked(ParseObject object, Set<ParseObject> saving) {
        if (!saving.add(object)) {
            return null;
        }
        Map<String, Object> changes = object.copyOfDirtyFields();
        ParseException error = saveNewPointees(changes, saving);
        if (error != null) {
            return error;
        }
        String objectId = object.getObjectId();
        Row row = null;
        if (objectId != null) {
            row = table(object.getClassName()).get(objectId);
            if (row == null) {
                return new ParseException(ParseException.OBJECT_NOT_FOUND, "Object not found.");
            }
        }
        if (object instanceof ParseUser) {
            if (objectId == null) {
                return new ParseException(ParseException.OTHER_CAUSE,
                        "Cannot save a ParseUser until it has been signed up. Call signUp first.");
            }
            if (currentUser == null || !objectId.equals(currentUser.getObjectId())) {
                return new ParseException(ParseException.SESSION_MISSING, "Cannot modify user " + objectId + ".");
            }
            error = checkUnique(objectId, changes);
            if (error != null) {
                return error;
            }
        }
        if (row == null) {
            row = newRow(object.getClassName());
        }
        write(row, changes);
        if (object instanceof ParseUser) {
            ParseUser user = (ParseUser) object;
            String password = user.pendingPassword();
            if (password != null && !password.isEmpty()) {
                row.password = password;
            }
            user.clearPendingPassword();
            row.anonymous = user.isAnonymous();
        }
        object.savedAs(row.objectId, row.createdAt);
        return null;
    }

    /** Saves first the new objects that the changes point to, as the SDK does. */
    private static ParseException saveNewPointees(Map<String, Object> changes, Set<ParseObject> saving) {
        for (Object value : changes.values()) {
            if (value instanceof ParseObject && ((ParseObject) value).getObjectId() == null) {
                ParseException error = saveLocked((ParseObject) value, saving);
                if (error != null) {
                    return error;
                }
            }
        }
        return null;
    }

    static ParseException delete(ParseObject object) {
        String objectId = object.getObjectId();
        if (objectId == null) {
            return null;
        }
        synchronized (LOCK) {
            if (object instanceof ParseUser
                    && (currentUser == null || !objectId.equals(currentUser.getObjectId()))) {
                return new ParseException(ParseException.SESSION_MISSING, "Cannot modify user " + objectId + ".");
            }
            if (table(object.getClassName()).remove(objectId) == null) {
                return new ParseException(ParseException.OBJECT_NOT_FOUND, "Object not found.");
            }
            return null;
        }
    }

    static List<ParseObject> find(String className, ParseQuery.Clause clause) {
        List<ParseObject> results = new ArrayList<>();
        synchronized (LOCK) {
            for (Row row : table(className).values()) {
                if (clause.matches(row.objectId, row.fields)) {
                    results.add(materialize(className, row));
                }
            }
        }
        return results;
    }

    static boolean isPointerTo(Object stored, String className, String objectId) {
        if (objectId == null) {
            return false;
        }
        if (stored instanceof Pointer) {
            Pointer pointer = (Pointer) stored;
            return className.equals(pointer.className) && objectId.equals(pointer.objectId);
        }
        if (stored instanceof ParseObject) {
            ParseObject object = (ParseObject) stored;
            return className.equals(object.getClassName()) && objectId.equals(object.getObjectId());
        }
        return false;
    }

    // ---- users ----

    static ParseUser currentUser() {
        synchronized (LOCK) {
            return currentUser;
        }
    }

    static ParseException signUp(ParseUser user) {
        String username = user.getUsername();
        String password = user.pendingPassword();
        if (username == null || username.isEmpty()) {
            return new ParseException(ParseException.USERNAME_MISSING, "Username cannot be missing or blank");
        }
        if (password == null || password.isEmpty()) {
            return new ParseException(ParseException.PASSWORD_MISSING, "Password cannot be missing or blank");
        }
        synchronized (LOCK) {
            LinkedHashMap<String, Row> users = table(ParseUser.CLASS_NAME);
            Row row = null;
            String objectId = user.getObjectId();
            if (objectId != null) {
                // an anonymous user that was given a username and password becomes a regular account
                row = users.get(objectId);
                if (row == null) {
                    return new ParseException(ParseException.OBJECT_NOT_FOUND, "Object not found.");
                }
                if (!row.anonymous) {
                    return new ParseException(ParseException.OTHER_CAUSE,
                            "Cannot sign up a user that has already signed up.");
                }
            } else if (currentUser != null && currentUser.isAnonymous() && currentUser.getObjectId() != null) {
                // signing up while an anonymous user is current turns that user into this account, keeping its data
                row = users.get(currentUser.getObjectId());
            }
            Map<String, Object> changes = user.copyOfDirtyFields();
            ParseException error = checkUnique(row == null ? null : row.objectId, changes);
            if (error == null) {
                Set<ParseObject> saving = Collections.newSetFromMap(new IdentityHashMap<>());
                saving.add(user);
                error = saveNewPointees(changes, saving);
            }
            if (error != null) {
                return error;
            }
            if (row == null) {
                row = newRow(ParseUser.CLASS_NAME);
            }
            write(row, changes);
            row.password = password;
            row.anonymous = false;
            user.loadFromServer(row.objectId, row.createdAt, fieldsOf(row));
            user.clearPendingPassword();
            user.setAnonymous(false);
            currentUser = user;
            return null;
        }
    }

    static ParseUser logIn(String username, String password) throws ParseException {
        if (username == null || username.isEmpty()) {
            throw new ParseException(ParseException.USERNAME_MISSING, "username/email is required.");
        }
        if (password == null || password.isEmpty()) {
            throw new ParseException(ParseException.PASSWORD_MISSING, "password is required.");
        }
        synchronized (LOCK) {
            for (Row row : table(ParseUser.CLASS_NAME).values()) {
                if (username.equals(row.fields.get("username")) && password.equals(row.password)) {
                    ParseUser user = (ParseUser) materialize(ParseUser.CLASS_NAME, row);
                    currentUser = user;
                    return user;
                }
            }
        }
        throw new ParseException(ParseException.OBJECT_NOT_FOUND, "Invalid username/password.");
    }

    static ParseUser logInAnonymously() {
        synchronized (LOCK) {
            Row row = newRow(ParseUser.CLASS_NAME);
            row.fields.put("username", randomString(25));
            row.anonymous = true;
            ParseUser user = (ParseUser) materialize(ParseUser.CLASS_NAME, row);
            currentUser = user;
            return user;
        }
    }

    /** Usernames and emails are unique among users, ignoring case, as Parse Server checks them. */
    private static ParseException checkUnique(String ownObjectId, Map<String, Object> changes) {
        if (taken("username", changes.get("username"), ownObjectId)) {
            return new ParseException(ParseException.USERNAME_TAKEN, "Account already exists for this username.");
        }
        if (taken("email", changes.get("email"), ownObjectId)) {
            return new ParseException(ParseException.EMAIL_TAKEN, "Account already exists for this email address.");
        }
        return null;
    }

    private static boolean taken(String key, Object value, String ownObjectId) {
        if (!(value instanceof String)) {
            return false;
        }
        for (Row row : table(ParseUser.CLASS_NAME).values()) {
            Object other = row.fields.get(key);
            if (!row.objectId.equals(ownObjectId) && other instanceof String
                    && ((String) other).equalsIgnoreCase((String) value)) {
                return true;
            }
        }
        return false;
    }

    // ---- installation ----

    static ParseInstallation currentInstallation() {
        synchronized (LOCK) {
            if (currentInstallation == null) {
                currentInstallation = new ParseInstallation();
                currentInstallation.put("installationId", UUID.randomUUID().toString());
                currentInstallation.put("deviceType", "android");
            }
            return currentInstallation;
        }
    }

    // ---- rows ----

    private static LinkedHashMap<String, Row> table(String className) {
        return TABLES.computeIfAbsent(className, k -> new LinkedHashMap<>());
    }

    private static Row newRow(String className) {
        LinkedHashMap<String, Row> table = table(className);
        String objectId;
        do {
            objectId = randomString(10);
        } while (table.containsKey(objectId));
        Row row = new Row(objectId, new Date());
        table.put(objectId, row);
        return row;
    }

    private static void write(Row row, Map<String, Object> changes) {
        for (Map.Entry<String, Object> change : changes.entrySet()) {
            Object value = change.getValue();
            if (value instanceof ParseObject) {
                ParseObject object = (ParseObject) value;
                value = new Pointer(object.getClassName(), object.getObjectId());
            } else if (value instanceof Date) {
                value = new Date(((Date) value).getTime());
            }
            row.fields.put(change.getKey(), value);
        }
    }

    /** The row's fields as an object holds them: a pointer becomes an object with only its objectId. */
    private static Map<String, Object> fieldsOf(Row row) {
        Map<String, Object> fields = new HashMap<>();
        for (Map.Entry<String, Object> field : row.fields.entrySet()) {
            Object value = field.getValue();
            if (value instanceof Pointer) {
                Pointer pointer = (Pointer) value;
                ParseObject stub = ParseObject.create(pointer.className);
                stub.setObjectId(pointer.objectId);
                value = stub;
            } else if (value instanceof Date) {
                value = new Date(((Date) value).getTime());
            }
            fields.put(field.getKey(), value);
        }
        return fields;
    }

    private static ParseObject materialize(String className, Row row) {
        ParseObject object = ParseObject.create(className);
        object.loadFromServer(row.objectId, row.createdAt, fieldsOf(row));
        if (object instanceof ParseUser) {
            ((ParseUser) object).setAnonymous(row.anonymous);
        }
        return object;
    }

    private static String randomString(int length) {
        StringBuilder builder = new StringBuilder(length);
        for (int i = 0; i < length; i++) {
            builder.append(ALPHANUMERICS.charAt(RANDOM.nextInt(ALPHANUMERICS.length())));
        }
        return builder.toString();
    }
}

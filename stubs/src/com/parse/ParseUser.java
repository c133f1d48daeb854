// Stand-in for the Parse Android SDK's com.parse.ParseUser: accounts and the current user on the in-process server.
package com.parse;

/**
 * A user of class _User. Signing up or logging in makes the user current; the password is sent with the next
 * sign-up or save and is never read back. Only the current user can be saved (as on a real server).
 */
public class ParseUser extends ParseObject {
    static final String CLASS_NAME = "_User";

    private String password;
    private boolean anonymous;

    public ParseUser() {
        super(CLASS_NAME);
    }

    public static ParseUser getCurrentUser() {
        return ParseServer.currentUser();
    }

    public static void logInInBackground(String username, String password, LogInCallback callback) {
        ParseUser user = null;
        ParseException error = null;
        try {
            user = ParseServer.logIn(username, password);
        } catch (ParseException e) {
            error = e;
        }
        if (callback != null) {
            final ParseUser finalUser = user;
            final ParseException finalError = error;
            ParseServer.post(() -> callback.done(finalUser, finalError));
        }
    }

    /** Setting a username on an anonymous user unlinks it from anonymity, so that signing up keeps its data. */
    public void setUsername(String username) {
        put("username", username);
        synchronized (this) {
            anonymous = false;
        }
    }

    public String getUsername() {
        return getString("username");
    }

    public synchronized void setPassword(String password) {
        this.password = password;
    }

    public void setEmail(String email) {
        put("email", email);
    }

    public void signUpInBackground(SignUpCallback callback) {
        final ParseException error = ParseServer.signUp(this);
        if (callback != null) {
            ParseServer.post(() -> callback.done(error));
        }
    }

    // ---- for ParseServer and ParseAnonymousUtils ----

    synchronized String pendingPassword() {
        return password;
    }

    synchronized void clearPendingPassword() {
        password = null;
    }

    synchronized boolean isAnonymous() {
        return anonymous;
    }

    synchronized void setAnonymous(boolean anonymous) {
        this.anonymous = anonymous;
    }
}

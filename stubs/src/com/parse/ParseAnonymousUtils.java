// Stand-in for the Parse Android SDK's com.parse.ParseAnonymousUtils: anonymous users on the in-process server.
package com.parse;

public final class ParseAnonymousUtils {
    private ParseAnonymousUtils() {
    }

    public static boolean isLinked(ParseUser user) {
        return user != null && user.isAnonymous();
    }

    /** Creates a new anonymous user (with a random username and no password) and makes it current. */
    public static void logIn(LogInCallback callback) {
        // Done before returning; Parse logs in asynchronously.
        final ParseUser user = ParseServer.logInAnonymously();
        if (callback != null) {
            ParseServer.post(() -> callback.done(user, null));
        }
    }
}

// Stand-in for the Parse Android SDK's com.parse.LogInCallback: called on the main thread when a log-in ends.
package com.parse;

public interface LogInCallback {
    void done(ParseUser user, ParseException e);
}

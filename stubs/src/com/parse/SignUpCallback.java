// Stand-in for the Parse Android SDK's com.parse.SignUpCallback: called on the main thread when a sign-up ends.
package com.parse;

public interface SignUpCallback {
    void done(ParseException e);
}

// Stand-in for the Parse Android SDK's com.parse.SaveCallback: called on the main thread when a save ends.
package com.parse;

public interface SaveCallback {
    void done(ParseException e);
}

// Stand-in for the Parse Android SDK's com.parse.ProgressCallback: called on the main thread with an upload's percentage.
package com.parse;

public interface ProgressCallback {
    void done(Integer percentDone);
}

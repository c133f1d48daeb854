// Stand-in for the Parse Android SDK's com.parse.FindCallback: called on the main thread with a query's results.
package com.parse;

import java.util.List;

public interface FindCallback<T extends ParseObject> {
    void done(List<T> objects, ParseException e);
}

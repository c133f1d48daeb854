// Stand-in for Google Cast (com.google.android.gms.cast.framework): a device stand-in with no cast device; a test's own call may connect one.
package com.google.android.gms.cast.framework;

import android.content.Context;

import androidx.mediarouter.app.MediaRouteButton;

public final class CastButtonFactory {
    private CastButtonFactory() {
    }

    public static void setUpMediaRouteButton(Context context, MediaRouteButton button) {
        // No route selector here: the button stays a plain view.
    }
}

// Stand-in for the Parse Android SDK's com.parse API: in-process, no Parse server.
package com.parse;

import android.content.Context;

public final class Parse {
    private static volatile Context context;

    private Parse() {
    }

    public static void initialize(Context ctx) {
        Context app = ctx.getApplicationContext();
        context = app != null ? app : ctx;
    }

    /** The context given to initialize, or null before it. */
    static Context getApplicationContext() {
        return context;
    }
}

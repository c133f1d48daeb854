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

    /** For tests: forgets every saved object, the current user and the current installation. */
    public static void resetForTest() {
        ParseServer.reset();
    }

    /** The context given to initialize, or null before it. */
    static Context getApplicationContext() {
        return context;
    }
}

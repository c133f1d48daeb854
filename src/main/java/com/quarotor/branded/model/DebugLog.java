/*
 * Writes messages to logcat at debug level under the tag "DebugLog"; a null message prints as
 * "null".
 */
package com.quarotor.branded.model;

import android.content.Context;
import android.util.Log;

/**
 * Debug logging to logcat.
 */
public class DebugLog {
    private static final String TAG = "DebugLog";

    public static void log(Context context, String message) {
        Log.d(TAG, String.valueOf(message));
    }
}

/*
 * Keeps one request queue for the current application context. getInstance swaps in a new
 * instance, stopping the old queue, when a different application context arrives.
 * addToRequestQueue builds the queue on its first use.
 */
package com.quarotor.branded.model;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

/**
 * The app-wide Volley request queue.
 */
public class VolleySingleton {
    private static VolleySingleton instance;

    private final Context context;
    private RequestQueue requestQueue;

    private VolleySingleton(Context context) {
        this.context = context;
    }

    public static synchronized VolleySingleton getInstance(Context context) {
        // Compares and stores the application context, or the given one when that is null, so
        // calls from different activities of one app share a single instance.
        Context appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        // A new application (e.g. a new test run in the same process) gets a new queue
        if (instance == null || instance.context != appContext) {
            if (instance != null && instance.requestQueue != null) {
                instance.requestQueue.stop();
            }
            instance = new VolleySingleton(appContext);
        }
        return instance;
    }

    /**
     * Synchronized so two threads adding their first requests at once build only one queue.
     */
    private synchronized RequestQueue getRequestQueue() {
        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(context);
        }
        return requestQueue;
    }

    public <T> void addToRequestQueue(Request<T> request) {
        getRequestQueue().add(request);
    }
}

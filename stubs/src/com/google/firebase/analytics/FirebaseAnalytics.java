// Stand-in for Firebase Analytics (com.google.firebase.analytics): records the events it is given in memory and logs them.
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Unlike Firebase, nothing leaves the process: getInstance ignores its context, and logEvent
 * records the event on the calling thread, so a test can read it back at once through the static
 * getters, which Firebase does not have.
 */
public final class FirebaseAnalytics {
    private static final String TAG = "FirebaseAnalytics";
    private static final FirebaseAnalytics INSTANCE = new FirebaseAnalytics();
    private static final List<LoggedEvent> EVENTS = new ArrayList<>();
    private static final Map<String, String> USER_PROPERTIES = new LinkedHashMap<>();

    private FirebaseAnalytics() {
    }

    public static FirebaseAnalytics getInstance(Context context) {
        return INSTANCE;
    }

    public void logEvent(String name, Bundle params) {
        LoggedEvent event = new LoggedEvent(name, params == null ? null : new Bundle(params));
        synchronized (EVENTS) {
            EVENTS.add(event);
        }
        Log.i(TAG, "logEvent " + event);
    }

    /**
     * A null value is kept here as a null entry, whereas Firebase removes the user property when
     * given null.
     */
    public void setUserProperty(String name, String value) {
        synchronized (EVENTS) {
            USER_PROPERTIES.put(name, value);
        }
        Log.i(TAG, "setUserProperty " + name + "=" + value);
    }

    /** The events logged so far, oldest first. */
    public static List<LoggedEvent> getLoggedEvents() {
        synchronized (EVENTS) {
            return Collections.unmodifiableList(new ArrayList<>(EVENTS));
        }
    }

    /** The user properties set so far. */
    public static Map<String, String> getUserProperties() {
        synchronized (EVENTS) {
            return Collections.unmodifiableMap(new LinkedHashMap<>(USER_PROPERTIES));
        }
    }

    /** Forgets the recorded events and user properties (for tests). */
    public static void resetForTest() {
        synchronized (EVENTS) {
            EVENTS.clear();
            USER_PROPERTIES.clear();
        }
    }

    /** One logEvent call: the event name and a copy of its parameters. */
    public static final class LoggedEvent {
        public final String name;
        public final Bundle params;

        LoggedEvent(String name, Bundle params) {
            this.name = name;
            this.params = params;
        }

        @Override
        public String toString() {
            return name + " " + params;
        }
    }

    public static final class Event {
        public static final String BEGIN_CHECKOUT = "begin_checkout";
        public static final String PURCHASE = "purchase";
        public static final String SCREEN_VIEW = "screen_view";
        public static final String SELECT_ITEM = "select_item";
        public static final String SELECT_PROMOTION = "select_promotion";
        public static final String SHARE = "share";
        public static final String VIEW_PROMOTION = "view_promotion";

        private Event() {
        }
    }

    public static final class Param {
        public static final String AFFILIATION = "affiliation";
        public static final String CONTENT_TYPE = "content_type";
        public static final String CURRENCY = "currency";
        public static final String ITEMS = "items";
        public static final String ITEM_BRAND = "item_brand";
        public static final String ITEM_CATEGORY = "item_category";
        public static final String ITEM_CATEGORY2 = "item_category2";
        public static final String ITEM_ID = "item_id";
        public static final String ITEM_LIST_NAME = "item_list_name";
        public static final String ITEM_NAME = "item_name";
        public static final String PRICE = "price";
        public static final String PROMOTION_NAME = "promotion_name";
        public static final String SCREEN_CLASS = "screen_class";
        public static final String SCREEN_NAME = "screen_name";
        public static final String TRANSACTION_ID = "transaction_id";
        public static final String VALUE = "value";

        private Param() {
        }
    }
}

package com.quarotor.branded;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.quarotor.branded.activity.MainActivity;
import com.quarotor.branded.model.StreamingPlayer;
import com.quarotor.branded.service.StreamService;
import com.revenuecat.purchases.Purchases;

import io.realm.Realm;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/**
 * Shared steps of the tests: a clean store, the app started as its launcher starts it, and waiting on the main looper.
 */
public final class TestSupport {
    private TestSupport() {
    }

    public static void reset() {
        Realm realm = Realm.getDefaultInstance();
        realm.beginTransaction();
        realm.deleteAll();
        realm.commitTransaction();
        realm.close();
        Purchases.resetForTest();
        FirebaseAnalytics.resetForTest();
        // The now-playing statics outlive a test as they outlive a screen
        StreamService.artistName = "";
        StreamService.trackName = "";
        StreamService.companionAdURL = "";
    }

    /** Starts MainActivity and waits until it has stored the settings downloaded from the site. */
    public static ActivityController<MainActivity> startApp() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        idleUntil(() -> count(StreamingPlayer.class) > 0);
        return controller;
    }

    public static int count(Class<? extends io.realm.RealmObject> clazz) {
        Realm realm = Realm.getDefaultInstance();
        int size = realm.where(clazz).findAll().size();
        realm.close();
        return size;
    }

    /** The next service intent the app started (Robolectric records it), checked to go to that service. */
    public static Intent nextStartedService(Class<?> service, String action) {
        Intent intent = shadowOf(BrandedApplication.getContext()).getNextStartedService();
        assertNotNull("no service started", intent);
        assertEquals(service.getName(), intent.getComponent().getClassName());
        assertEquals(action, intent.getAction());
        return intent;
    }

    /** Runs the main looper (network answers, player events) until the condition holds, for at most 20 s. */
    public static void idleUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        assertTrue("timed out", condition.getAsBoolean());
    }
}

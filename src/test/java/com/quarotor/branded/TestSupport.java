package com.quarotor.branded;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.quarotor.branded.activity.MainActivity;
import com.quarotor.branded.activity.PreRollIMAActivity;
import com.quarotor.branded.model.StreamingPlayer;
import com.quarotor.branded.service.StreamService;
import com.revenuecat.purchases.Purchases;

import io.realm.Realm;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

/**
 * Shared steps of the tests: a clean store, the app started as its launcher starts it, and waiting on the main looper.
 */
public final class TestSupport {
    private TestSupport() {
    }

    /**
     * Clears what one test leaves for the next: the settings the site serves, the Realm store, the
     * SDK recorders and the now-playing statics.
     */
    public static void reset() {
        serveSettings("");
        Realm realm = Realm.getDefaultInstance();
        // deleteAll needs a write transaction, and closing releases this thread's instance before
        // the app opens its own.
        realm.beginTransaction();
        realm.deleteAll();
        realm.commitTransaction();
        realm.close();
        Purchases.resetForTest();
        FirebaseAnalytics.resetForTest();
        com.parse.Parse.resetForTest();
        // The now-playing statics outlive a test as they outlive a screen
        StreamService.artistName = "";
        StreamService.trackName = "";
        StreamService.companionAdURL = "";
    }

    /** Starts MainActivity and waits until it has stored the settings downloaded from the site and shows a screen. */
    public static ActivityController<MainActivity> startApp() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        // Both must hold: a stored StreamingPlayer row stands for the saved settings, and a
        // fragment in the container for a shown screen.
        idleUntil(() -> count(StreamingPlayer.class) > 0 && screen(controller.get()) != null);
        return controller;
    }

    /** Sets the settings that the site serves from now on ("null": it answers 503); "" restores its own. */
    public static void serveSettings(String json) {
        try {
            HttpURLConnection post = (HttpURLConnection) new URL("http://localhost/app-settings/").openConnection();
            // With output enabled, HttpURLConnection sends a POST.
            post.setDoOutput(true);
            try (OutputStream out = post.getOutputStream()) {
                out.write(json.getBytes(StandardCharsets.UTF_8));
            }
            // Reading the status sends the request; any status but 200 fails the calling test.
            assertEquals(200, post.getResponseCode());
        } catch (IOException e) {
            // Wrapped so that callers need no throws clause.
            throw new AssertionError(e);
        }
    }

    public static int count(Class<? extends io.realm.RealmObject> clazz) {
        // Each call opens and closes its own instance, so polling this from idleUntil leaves none
        // open.
        Realm realm = Realm.getDefaultInstance();
        int size = realm.where(clazz).findAll().size();
        realm.close();
        return size;
    }

    /** The screen the activity shows. */
    public static androidx.fragment.app.Fragment screen(MainActivity activity) {
        // Null until a fragment is in the container.
        return activity.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    /** Runs what the system runs after Listen Live opens on a first start: the interstitial, then the stream it starts. */
    public static ServiceController<StreamService> runInterstitialAndStream() {
        // Peek while waiting, because getNextStartedActivity takes the intent off the queue.
        idleUntil(() -> shadowOf(BrandedApplication.getContext()).peekNextStartedActivity() != null);
        Intent interstitial = shadowOf(BrandedApplication.getContext()).getNextStartedActivity();
        assertEquals(PreRollIMAActivity.class.getName(), interstitial.getComponent().getClassName());
        // Robolectric only records started activities and services, so the test builds each one
        // itself.
        Robolectric.buildActivity(PreRollIMAActivity.class, interstitial).setup();
        ServiceController<StreamService> service = Robolectric.buildService(StreamService.class,
                nextStartedService(StreamService.class, StreamService.ACTION_PLAYER_PLAY)).create().startCommand(0, 1);
        idleUntil(() -> BrandedApplication.getContext().isPlaying());
        return service;
    }

    /** Opens a screen from the drawer, as a user would. */
    public static void openFromDrawer(MainActivity activity, String title) {
        ListView drawer = activity.findViewById(R.id.drawerListView);
        for (int i = 0; i < drawer.getCount(); i++) {
            // Every item with that title is clicked; a title matching no item clicks nothing.
            if (title.equals(drawer.getItemAtPosition(i))) {
                shadowOf(drawer).performItemClick(i);
            }
        }
        // Runs the work the click posted before returning.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** From the drawer: Podcasts, the Morning Show playlist, then its newest episode's details. */
    public static void openNewestMorningEpisode(MainActivity activity) {
        openFromDrawer(activity, "Podcasts");
        // Looked up again on each poll. Two rows are expected, and the Morning Show playlist is at
        // position 1.
        idleUntil(() -> ((ListView) activity.findViewById(R.id.podcastListView)).getCount() == 2);
        ListView playlists = activity.findViewById(R.id.podcastListView);
        assertEquals("Morning Show Podcast", playlists.getItemAtPosition(1));
        shadowOf(playlists).performItemClick(1);

        // The same list then holds that playlist's episodes; item 0 is taken as the newest.
        idleUntil(() -> ((ListView) activity.findViewById(R.id.podcastListView)).getCount() == 3);
        shadowOf((ListView) activity.findViewById(R.id.podcastListView)).performItemClick(0);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Fills in and sends the account screen, as a new user would. */
    public static void createAccount(MainActivity activity) {
        ((EditText) activity.findViewById(R.id.nameEditText)).setText("Dana Reed");
        ((EditText) activity.findViewById(R.id.emailEditText)).setText("dana@example.com");
        ((EditText) activity.findViewById(R.id.phoneEditText)).setText("555-0199");
        ((EditText) activity.findViewById(R.id.passwordEditText)).setText("s3cret!");
        activity.findViewById(R.id.createAccountButton).performClick();
    }

    /** The next service intent the app started (Robolectric records it), checked to go to that service. */
    public static Intent nextStartedService(Class<?> service, String action) {
        Intent intent = shadowOf(BrandedApplication.getContext()).getNextStartedService();
        assertNotNull("no service started", intent);
        assertEquals(service.getName(), intent.getComponent().getClassName());
        assertEquals(action, intent.getAction());
        return intent;
    }

    /** Lets answers in flight arrive (e.g. the next article's download), as a user pauses before going on: 1.5 s. */
    public static void pause() {
        // idleUntil keeps running the looper meanwhile; its 20 s limit is never reached for a 1.5
        // s wait.
        long end = System.currentTimeMillis() + 1500;
        idleUntil(() -> System.currentTimeMillis() > end);
    }

    /** Runs the main looper (network answers, player events) until the condition holds, for at most 20 s. */
    public static void idleUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            // Advances the looper clock 100 ms and runs what falls due; the 20 ms of real sleep
            // lets other threads post their results.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // Keeps the interrupt flag set; the loop still ends on the condition or the
                // deadline.
                Thread.currentThread().interrupt();
            }
        }
        // Checked once more, so a condition that became true on the last round still passes.
        assertTrue("timed out", condition.getAsBoolean());
    }
}

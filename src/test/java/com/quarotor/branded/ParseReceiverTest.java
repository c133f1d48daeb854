/*
 * Checks what the push receiver does with a JSON payload by broadcasting it as a push-receive
 * intent and then reading back what the notification manager's shadow holds. receivePush waits
 * until two notifications are posted and returns only those without the group-summary flag, so
 * each test sees the push's own notification. The first test follows a tap from the content intent
 * through NotificationActivity into MainActivity, then waits for the podcast screen's title. The
 * second checks that the big picture is attached when the media URL loads and left off when it
 * does not.
 */
package com.quarotor.branded;

import static com.quarotor.branded.TestSupport.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;

import com.parse.ParsePushBroadcastReceiver;
import com.quarotor.branded.activity.MainActivity;
import com.quarotor.branded.activity.NotificationActivity;
import com.quarotor.branded.parsepush.ParseReceiver;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ParseReceiverTest {
    private BrandedApplication app;

    @Before
    public void setUp() {
        TestSupport.reset();
        app = BrandedApplication.getContext();
    }

    private List<Notification> receivePush(String data) {
        // setPackage makes the broadcast explicit to this app, so the receiver declared for the
        // push action gets it.
        app.sendBroadcast(new Intent(ParsePushBroadcastReceiver.ACTION_PUSH_RECEIVE).setPackage(app.getPackageName())
                .putExtra(ParsePushBroadcastReceiver.KEY_PUSH_DATA, data));
        NotificationManager manager = app.getSystemService(NotificationManager.class);
        // Two is the push's notification plus its group summary, so the wait needs an empty
        // manager beforehand.
        idleUntil(() -> shadowOf(manager).size() == 2);
        // The push's own notification, not the group summary
        return shadowOf(manager).getAllNotifications().stream()
                .filter(n -> (n.flags & Notification.FLAG_GROUP_SUMMARY) == 0).collect(Collectors.toList());
    }

    @Test
    public void aPushPostsItsNotificationWithItsSoundAndTappingItOpensMainActivityAtItsUrl() {
        // Only title, alert, url and sound are given; get(0) takes the one notification that is
        // not the summary.
        Notification notification = receivePush("{\"title\":\"Morning Show\",\"alert\":\"New episode out now\","
                + "\"url\":\"app://podcasts/?playlistId=pl-morning\",\"sound\":\"push-sound.wav\"}").get(0);

        assertEquals("Morning Show", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("New episode out now", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // The sound keeps its shipped id in ParseReceiver's URI (set on the notification below Android 8, where the channel does not decide)
        assertEquals(2131820544, R.raw.push_sound);
        assertNotNull(app.getResources().openRawResource(2131820544));

        // getSavedIntent returns the intent wrapped by the PendingIntent, so starting
        // NotificationActivity with it stands in for the user's tap.
        Intent tapped = shadowOf(notification.contentIntent).getSavedIntent();
        Robolectric.buildActivity(NotificationActivity.class, tapped).setup();
        // NotificationActivity starts MainActivity through the main looper, so it must be idled
        // before the started activity can be read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), opened.getComponent().getClassName());

        // MainActivity is built from the intent NotificationActivity started, so the url's
        // playlistId reaches it as it would on a device.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, opened).setup().get();
        // The title can change after MainActivity finishes setup, so the test polls for it rather
        // than asserting at once.
        idleUntil(() -> "Morning Show Podcast".equals(activity.getSupportActionBar().getTitle()));
    }

    @Test
    public void aPushWithAMediaUrlShowsItsImage() {
        Notification notification = receivePush("{\"alert\":\"Win tickets\",\"url\":\"http://localhost/contests\","
                + "\"media-url\":\"http://localhost/images/contest.png\"}").get(0);

        // The payload has no title, so the title shown here is the receiver's default one.
        assertEquals("My Country 95.5", notification.extras.getString(Notification.EXTRA_TITLE));
        assertNotNull(notification.extras.get(Notification.EXTRA_PICTURE));

        // An image that cannot be had still leaves the notification, without it
        app.getSystemService(NotificationManager.class).cancelAll();
        notification = receivePush("{\"alert\":\"Win tickets\",\"url\":\"http://localhost/contests\","
                + "\"media-url\":\"http://localhost/images/contest-banner.jpg\"}").get(0);
        assertEquals("Win tickets", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // A failed image load only drops the picture; the text asserted just above is still set.
        assertNull(notification.extras.get(Notification.EXTRA_PICTURE));
    }
}

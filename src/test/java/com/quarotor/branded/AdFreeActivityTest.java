/*
 * Robolectric tests of AdFreeActivity. Each test resets shared test state, opens the screen as
 * user-initiated from "listenlive", clicks its buttons and checks texts, dialogs, preferences,
 * broadcasts, analytics and started intents. Purchases and FirebaseAnalytics expose test hooks
 * here: offerings and an active entitlement are set before opening, and recorded user properties
 * and events are read afterwards.
 */
package com.quarotor.branded;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.quarotor.branded.activity.AdFreeActivity;
import com.revenuecat.purchases.Offering;
import com.revenuecat.purchases.Offerings;
import com.revenuecat.purchases.Purchases;
import com.revenuecat.purchases.models.StoreProduct;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class AdFreeActivityTest {
    private BrandedApplication app;

    @Before
    public void setUp() {
        // Runs before the application is fetched, so each test starts from the state
        // TestSupport.reset leaves rather than from an earlier test's purchases.
        TestSupport.reset();
        app = BrandedApplication.getContext();
    }

    private AdFreeActivity open() {
        // setup() takes the activity through create, start and resume, so its views can be read
        // and clicked at once.
        return Robolectric.buildActivity(AdFreeActivity.class, new Intent(app, AdFreeActivity.class)
                .putExtra("userInitiated", true).putExtra("locationId", "listenlive")).setup().get();
    }

    /**
     * With no offerings set, the monthly button stays blank and clicking it keeps the screen open.
     * Restoring without an entitlement shows the restore error and leaves ads shown.
     */
    @Test
    public void opensWithItsTextsAndNoPricesWhileNothingIsOfferedAndRestoringUnpaidShowsTheError() {
        AdFreeActivity activity = open();

        assertEquals("My Country 95.5 Ad-Free", ((TextView) activity.findViewById(R.id.title_textview)).getText().toString());
        assertTrue(((TextView) activity.findViewById(R.id.description_textview)).getText().toString().contains("My Country 95.5"));
        assertEquals("", ((Button) activity.findViewById(R.id.monthly_button)).getText().toString());

        activity.findViewById(R.id.monthly_button).performClick();
        assertFalse(activity.isFinishing());

        activity.findViewById(R.id.restore_purchases_button).performClick();
        // Runs the main looper's pending tasks so the restore result has shown its dialog before
        // it is fetched.
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(app.getString(R.string.restore_purchases_error_message), ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        assertFalse(app.isAdsHidden());
    }

    @Test
    public void withTwoPlansAndAnActiveEntitlementBuyingHidesAds() {
        // Prices are in micros: 3990000 is $3.99 and 29990000 is $29.99.
        Purchases.setOfferingsForTest(new Offerings(new Offering("default", Arrays.asList(
                new com.revenuecat.purchases.Package("$rc_monthly", new StoreProduct("ad_free_monthly", "$3.99", 3990000, "USD")),
                new com.revenuecat.purchases.Package("$rc_annual", new StoreProduct("ad_free_annual", "$29.99", 29990000, "USD"))))));
        Purchases.setActiveEntitlementForTest(app.getString(R.string.iap_entitlement_key));
        AdFreeActivity activity = open();

        assertEquals("$3.99 / Month", ((Button) activity.findViewById(R.id.monthly_button)).getText().toString());
        assertEquals("$29.99 / Year", ((Button) activity.findViewById(R.id.annual_button)).getText().toString());
        // Twelve months at $3.99 is $47.88, which is $17.89 more than $29.99. That is about 59.65%
        // of the annual price, matching the 59 in the label.
        assertEquals("Save Over 59% Annually", ((TextView) activity.findViewById(R.id.savings_textview)).getText().toString());

        activity.findViewById(R.id.annual_button).performClick();

        assertTrue(app.isAdsHidden());
        // The entitlement key doubles as the name of the stored preference that records the
        // subscription.
        assertTrue(app.getSharedPreferences("com.quarotor.branded", 0).getBoolean(app.getString(R.string.iap_entitlement_key), false));
        assertTrue(shadowOf(app).getBroadcastIntents().stream().anyMatch(i -> AdFreeActivity.AD_FREE_STATE.equals(i.getAction())));
        assertTrue(activity.isFinishing());
        assertEquals("TRUE", FirebaseAnalytics.getUserProperties().get("app_subscriber"));
        assertEquals("yearly", FirebaseAnalytics.getUserProperties().get("subscription_plan"));
        // The logged purchase value is the annual plan's price, 29.99, since the annual button was
        // clicked.
        assertTrue(FirebaseAnalytics.getLoggedEvents().stream().anyMatch(e -> FirebaseAnalytics.Event.PURCHASE.equals(e.name)
                && e.params.getDouble(FirebaseAnalytics.Param.VALUE) == 29.99));
    }

    @Test
    public void termsAndPrivacyOpenTheSitePages() {
        AdFreeActivity activity = open();

        activity.findViewById(R.id.terms_privacy_button).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Item 1 of the list dialog is the privacy entry, so the next started activity should view
        // the site's /privacy page.
        shadowOf(dialog.getListView()).performItemClick(1);

        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("http://localhost/privacy", view.getDataString());
    }
}

/*
 * Shows the ad-free subscription offer, loads its prices from RevenueCat's current offering, and
 * buys or restores the subscription. onCreate reads the launch extras, wires the buttons and
 * fetches offerings. displayPricing then fills the two buttons and the savings label, and builds
 * analytics item bundles that subscribe reuses by index. Each price button's tag is its index into
 * both rcPackages and analyticsItems. A purchase or restore that returns an active entitlement
 * calls goAdFree, which records the ad-free flag in the application and in shared preferences,
 * restarts a playing stream and broadcasts AD_FREE_STATE.
 */
package com.quarotor.branded.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.Html;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.revenuecat.purchases.CustomerInfo;
import com.revenuecat.purchases.EntitlementInfo;
import com.revenuecat.purchases.Offerings;
import com.revenuecat.purchases.Purchases;
import com.revenuecat.purchases.PurchasesError;
import com.revenuecat.purchases.interfaces.PurchaseCallback;
import com.revenuecat.purchases.interfaces.ReceiveCustomerInfoCallback;
import com.revenuecat.purchases.interfaces.ReceiveOfferingsCallback;
import com.revenuecat.purchases.models.StoreTransaction;
import com.quarotor.branded.BrandedApplication;
import com.quarotor.branded.R;
import com.quarotor.branded.helper.Utility;
import com.quarotor.branded.model.DebugLog;
import com.quarotor.branded.service.StreamService;

import java.util.ArrayList;
import java.util.List;

public class AdFreeActivity extends Activity {
    /**
     * Replaced by the current offering's packages; displayPricing labels index 0 as monthly and
     * index 1 as annual.
     */
    private List<com.revenuecat.purchases.Package> rcPackages = new ArrayList<>();
    private Button monthlyButton;
    private Button annualButton;

    /**
     * Taken from the launch extras; when true, displayPricing also logs SELECT_PROMOTION along
     * with VIEW_PROMOTION.
     */
    private boolean userInitiated = false;
    /**
     * Sent as the location_id parameter of the promotion events; stays empty when the extra is
     * absent.
     */
    private String locationId = "";
    public static final String AD_FREE_PROMO_SHOWN_DATE_KEY = "adFreePromoShownDate";
    public static final String AD_FREE_PROMO_SESSION_COUNT_KEY = "adFreePromoSessionCount";
    public static final String AD_FREE_PROMO_REMINDER_SHOWN_KEY = "adFreePromoReminderShown";
    public static final int NUM_DAYS_BEFORE_SHOWING_AD_FREE_PROMO = 30;
    public static final int NUM_SESSIONS_BEFORE_SHOWING_AD_FREE_PROMO_REMINDER = 3;
    /**
     * Action of the broadcast sent by goAdFree once ads are turned off.
     */
    public static final String AD_FREE_STATE = "com.quarotor.mycountry955.AD_FREE_STATE";

    /**
     * Filled by displayPricing and read by subscribe at the button's tag index; it stays empty
     * until pricing has been shown.
     */
    private ArrayList<Bundle> analyticsItems = new ArrayList<>();
    /**
     * Shown while offerings load and dismissed in both callbacks.
     */
    private Dialog progress_spinner;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_ad_free);

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            userInitiated = extras.getBoolean("userInitiated");
            locationId = extras.getString("locationId", "");
        }

        progress_spinner = Utility.LoadingSpinner(AdFreeActivity.this);

        TextView titleTextView = findViewById(R.id.title_textview);
        String title = getString(R.string.ad_free_title);
        // The {AppName} placeholder in the title and description strings is replaced by the app
        // name.
        title = title.replace("{AppName}", getString(R.string.app_name));
        titleTextView.setText(title);

        TextView descriptionTextView = findViewById(R.id.description_textview);
        String description = getString(R.string.ad_free_description);
        description = description.replace("{AppName}", getString(R.string.app_name));
        descriptionTextView.setText(description);

        monthlyButton = findViewById(R.id.monthly_button);
        // The tag is the package index used by subscribe: 0 here and 1 for the annual button.
        monthlyButton.setTag(0);
        monthlyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                subscribe(monthlyButton);
            }
        });

        annualButton = findViewById(R.id.annual_button);
        annualButton.setTag(1);
        annualButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                subscribe(annualButton);
            }
        });

        ImageButton closeButton = findViewById(R.id.close_button);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                close();
            }
        });

        Button restorePurchasesButton = findViewById(R.id.restore_purchases_button);
        restorePurchasesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                restorePurchases();
            }
        });

        Button termsPrivacyButton = findViewById(R.id.terms_privacy_button);
        termsPrivacyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                termsPrivacy();
            }
        });

        // The callbacks check isFinishing so the spinner is not touched after the activity closes;
        // with no current offering, the buttons keep their layout text.
        rcPackages.clear();
        progress_spinner.show();
        Purchases.getSharedInstance().getOfferings(new ReceiveOfferingsCallback() {
            @Override
            public void onReceived(Offerings offerings) {
                if (!isFinishing()) {
                    progress_spinner.dismiss();
                    if (offerings.getCurrent() != null) {
                        rcPackages = offerings.getCurrent().getAvailablePackages();
                        displayPricing();
                    }
                }
            }

            @Override
            public void onError(PurchasesError error) {
                if (!isFinishing()) {
                    // On error only the spinner is dismissed; rcPackages stays empty, so subscribe
                    // does nothing.
                    progress_spinner.dismiss();
                }
            }
        });
    }

    private void displayPricing() {
        // Pricing, the savings text and the analytics items are set only when exactly two packages
        // come back; otherwise the screen keeps its layout text.
        if (rcPackages.size() == 2) {
            monthlyButton.setText(Html.fromHtml("<b>" + rcPackages.get(0).getProduct().getPrice() + "</b> / Month"));
            annualButton.setText(Html.fromHtml("<b>" + rcPackages.get(1).getProduct().getPrice() + "</b> / Year"));

            // Micros are divided by 1,000,000: a monthly 4,990,000 gives 4.99 * 12 = 59.88, an
            // annual 49.99 gives 59.88 / 49.99 - 1 ≈ 0.1978, and the floor of 19.78 shows "Save
            // Over 19% Annually".
            double monthlyPrice = (rcPackages.get(0).getProduct().getPriceAmountMicros() / 1000000.0) * 12;
            double annualPrice = rcPackages.get(1).getProduct().getPriceAmountMicros() / 1000000.0;
            double savings = (monthlyPrice / annualPrice) - 1;
            TextView savingsTextView = findViewById(R.id.savings_textview);
            savingsTextView.setText("Save Over " + ((int) Math.floor(savings * 100)) + "% Annually");

            // Analytics
            Bundle item0 = new Bundle();
            item0.putString(FirebaseAnalytics.Param.AFFILIATION, "RevenueCat");
            item0.putString(FirebaseAnalytics.Param.ITEM_ID, rcPackages.get(0).getProduct().getSku());
            item0.putString(FirebaseAnalytics.Param.ITEM_BRAND, Utility.buildBaseUrl(this));
            item0.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, "ad free");
            item0.putString(FirebaseAnalytics.Param.ITEM_CATEGORY2, "monthly");
            item0.putString(FirebaseAnalytics.Param.ITEM_NAME, "Monthly Ad Free");
            item0.putString(FirebaseAnalytics.Param.PRICE, rcPackages.get(0).getProduct().getPrice());
            Bundle item1 = new Bundle();
            item1.putString(FirebaseAnalytics.Param.AFFILIATION, "RevenueCat");
            item1.putString(FirebaseAnalytics.Param.ITEM_ID, rcPackages.get(1).getProduct().getSku());
            item1.putString(FirebaseAnalytics.Param.ITEM_BRAND, Utility.buildBaseUrl(this));
            item1.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, "ad free");
            item1.putString(FirebaseAnalytics.Param.ITEM_CATEGORY2, "yearly");
            item1.putString(FirebaseAnalytics.Param.ITEM_NAME, "Yearly Ad Free");
            item1.putString(FirebaseAnalytics.Param.PRICE, rcPackages.get(1).getProduct().getPrice());
            // Cleared first so that a repeated call does not add duplicate items.
            analyticsItems.clear();
            analyticsItems.add(item0);
            analyticsItems.add(item1);

            Bundle bundle = new Bundle();
            bundle.putString(FirebaseAnalytics.Param.PROMOTION_NAME, "Ad Free Options");
            bundle.putString("location_id", locationId);
            bundle.putParcelableArray(FirebaseAnalytics.Param.ITEMS, new Parcelable[]{item0, item1});

            if (userInitiated) {
                FirebaseAnalytics.getInstance(this).logEvent(FirebaseAnalytics.Event.SELECT_PROMOTION, bundle);
                DebugLog.log(AdFreeActivity.this, "SELECT PROMOTION ANALYTICS EVENT: " + bundle);
            }
            FirebaseAnalytics.getInstance(this).logEvent(FirebaseAnalytics.Event.VIEW_PROMOTION, bundle);
            DebugLog.log(AdFreeActivity.this, "VIEW PROMOTION ANALYTICS EVENT: " + bundle);
        }
    }

    private void subscribe(Button button) {
        // Nothing happens until offerings have loaded at least one package.
        if (rcPackages.size() > 0) {
            int tag = (int) button.getTag();

            final com.revenuecat.purchases.Package rcPackage = rcPackages.get(tag);

            // Set before checkout and reset to false only in the active-entitlement branch below.
            BrandedApplication.getContext().setPurchasing(true);

            // Analytics
            Bundle bundle1 = new Bundle();
            bundle1.putString(FirebaseAnalytics.Param.ITEM_LIST_NAME, "Ad Free Options");
            bundle1.putParcelableArray(FirebaseAnalytics.Param.ITEMS, new Parcelable[]{analyticsItems.get(tag)});
            FirebaseAnalytics.getInstance(this).logEvent(FirebaseAnalytics.Event.SELECT_ITEM, bundle1);
            DebugLog.log(this, "SELECT ITEM ANALYTICS EVENT: " + bundle1);

            Bundle bundle2 = new Bundle();
            bundle2.putString(FirebaseAnalytics.Param.CURRENCY, rcPackages.get(tag).getProduct().getPriceCurrencyCode());
            // Value is the price in currency units, e.g. 4,990,000 micros gives 4.99.
            bundle2.putDouble(FirebaseAnalytics.Param.VALUE, rcPackages.get(tag).getProduct().getPriceAmountMicros() / 1000000.0);
            bundle2.putParcelableArray(FirebaseAnalytics.Param.ITEMS, new Parcelable[]{analyticsItems.get(tag)});
            FirebaseAnalytics.getInstance(this).logEvent(FirebaseAnalytics.Event.BEGIN_CHECKOUT, bundle2);
            DebugLog.log(this, "BEGIN CHECKOUT ANALYTICS EVENT: " + bundle2);

            Purchases.getSharedInstance().purchasePackage(this, rcPackage, new PurchaseCallback() {
                @Override
                public void onCompleted(StoreTransaction purchase, CustomerInfo customerInfo) {
                    if (customerInfo != null) {
                        // The entitlement key comes from a string resource, and goAdFree uses the
                        // same key as the shared preference name.
                        EntitlementInfo adFree = customerInfo.getEntitlements().get(getString(R.string.iap_entitlement_key));
                        if (adFree != null) {
                            if (adFree.isActive()) {
                                BrandedApplication.getContext().setPurchasing(false);

                                goAdFree();

                                String plan = "monthly";
                                // Tag 0 is reported as monthly; any other tag as yearly.
                                if (tag != 0) {
                                    plan = "yearly";
                                }

                                FirebaseAnalytics.getInstance(AdFreeActivity.this).setUserProperty("app_subscriber", "TRUE");
                                FirebaseAnalytics.getInstance(AdFreeActivity.this).setUserProperty("subscription_plan", plan);

                                Bundle bundle2 = new Bundle();
                                bundle2.putString(FirebaseAnalytics.Param.TRANSACTION_ID, purchase.getOrderId());
                                bundle2.putString(FirebaseAnalytics.Param.AFFILIATION, "RevenueCat");
                                bundle2.putString(FirebaseAnalytics.Param.CURRENCY, rcPackages.get(tag).getProduct().getPriceCurrencyCode());
                                bundle2.putDouble(FirebaseAnalytics.Param.VALUE, rcPackages.get(tag).getProduct().getPriceAmountMicros() / 1000000.0);
                                bundle2.putParcelableArray(FirebaseAnalytics.Param.ITEMS, new Parcelable[]{analyticsItems.get(tag)});
                                FirebaseAnalytics.getInstance(AdFreeActivity.this).logEvent(FirebaseAnalytics.Event.PURCHASE, bundle2);
                                DebugLog.log(AdFreeActivity.this, "PURCHASE ANALYTICS EVENT: " + bundle2);
                            }
                        }
                    }

                    // The activity closes after every completed purchase, whether or not the
                    // entitlement is active; errors, including a user cancel, close it too.
                    finish();
                }

                @Override
                public void onError(PurchasesError error, boolean userCancelled) {
                    finish();
                }
            });
        }
    }

    private void restorePurchases() {
        // Only an active entitlement counts as restored; a missing customer info, a missing or
        // inactive entitlement and an error all show the same dialog, and the activity stays open.
        Purchases.getSharedInstance().restorePurchases(new ReceiveCustomerInfoCallback() {
            @Override
            public void onReceived(CustomerInfo customerInfo) {
                if (customerInfo != null) {
                    EntitlementInfo adFree = customerInfo.getEntitlements().get(getString(R.string.iap_entitlement_key));
                    if (adFree != null) {
                        if (adFree.isActive()) {
                            goAdFree();

                            finish();
                        } else {
                            displayRestorePurchasesError();
                        }
                    } else {
                        displayRestorePurchasesError();
                    }
                } else {
                    displayRestorePurchasesError();
                }
            }

            @Override
            public void onError(PurchasesError error) {
                displayRestorePurchasesError();
            }
        });
    }

    private void displayRestorePurchasesError() {
        new AlertDialog.Builder(this)
                .setTitle("Error")
                .setMessage(getString(R.string.restore_purchases_error_message))
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }

    /**
     * Turns off ads app-wide; it is called from both purchase and restore success paths.
     */
    private void goAdFree () {
        // Set the flag
        BrandedApplication.getContext().setAdsHidden(true);

        // Set the preference
        SharedPreferences.Editor editor = getSharedPreferences("com.quarotor.branded", MODE_PRIVATE).edit();
        // Stored under the entitlement key so the ad-free state is kept in preferences, not only
        // in the application object.
        editor.putBoolean(getString(R.string.iap_entitlement_key), true);
        editor.apply();

        // When a stream is playing, a stop and then a play are sent to StreamService, so playback
        // restarts.
        if (BrandedApplication.getContext().isPlaying()) {
            Intent serviceIntent = new Intent(this, StreamService.class);
            serviceIntent.setAction("com.quarotor.mycountry955.ACTION_PLAYER_STOP");
            ContextCompat.startForegroundService(this, serviceIntent);
            serviceIntent.setAction("com.quarotor.mycountry955.ACTION_PLAYER_PLAY");
            ContextCompat.startForegroundService(this, serviceIntent);
        }

        // Broadcast the ad-free state change
        Intent intent = new Intent();
        intent.setAction(AD_FREE_STATE);
        sendBroadcast(intent);
    }

    private void termsPrivacy() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        // The item order sets the which values handled below: 0 terms, 1 privacy, 2 cancel.
        CharSequence items[] = new CharSequence[] {"Terms of Service", "Privacy Policy", "Cancel"};

        builder.setItems(items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, int which) {
                switch (which) {
                    case 0: {
                        dialog.dismiss();
                        // Both links are built from Utility.buildBaseUrl with a fixed path and
                        // opened in whatever app handles ACTION_VIEW.
                        Intent intent =new Intent(Intent.ACTION_VIEW, Uri.parse(Utility.buildBaseUrl(AdFreeActivity.this)  + "/terms"));
                        startActivity(intent);
                        break;
                    }
                    case 1: {
                        dialog.dismiss();
                        Intent intent =new Intent(Intent.ACTION_VIEW, Uri.parse(Utility.buildBaseUrl(AdFreeActivity.this)  + "/privacy"));
                        startActivity(intent);
                        break;
                    }
                    case 2: {
                        dialog.dismiss();
                        break;
                    }
                }
            }
        });

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    private void close () {
        finish();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // System.gc only asks the VM to collect; the VM may ignore it.
        System.gc();
    }
}

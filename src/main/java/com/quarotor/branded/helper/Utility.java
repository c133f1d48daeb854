package com.quarotor.branded.helper;

import android.app.Activity;
import android.app.Dialog;
import android.app.UiModeManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.Window;
import android.widget.ProgressBar;

import androidx.core.content.ContextCompat;

import com.parse.ParseAnonymousUtils;
import com.parse.ParseUser;
import com.quarotor.branded.ArticleFragment;
import com.quarotor.branded.BrandedApplication;
import com.quarotor.branded.CategoryFragment;
import com.quarotor.branded.ListenLiveFragment;
import com.quarotor.branded.PodcastPlaylistFragment;
import com.quarotor.branded.R;
import com.quarotor.branded.SubmitMediaFragment;
import com.quarotor.branded.WebFragment;
import com.quarotor.branded.activity.AdFreeActivity;
import com.quarotor.branded.activity.MainActivity;
import com.quarotor.branded.model.OnAir;
import com.quarotor.branded.model.Podcast;
import com.quarotor.branded.service.PodcastService;

import io.realm.Realm;

import java.io.File;
import java.io.IOException;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

/**
 * Static helpers shared by the app's screens and services.
 */
public final class Utility {

    private Utility() {
    }

    /**
     * @return true when the device runs in car mode (Android Auto)
     */
    public static boolean isCarUiMode(Context context) {
        UiModeManager uiModeManager = (UiModeManager) context.getSystemService(Context.UI_MODE_SERVICE);
        return uiModeManager != null
                && uiModeManager.getCurrentModeType() == Configuration.UI_MODE_TYPE_CAR;
    }

    /**
     * @return the site's scheme and host with no trailing slash, e.g. "http://localhost"
     */
    public static String buildBaseUrl(Context context) {
        return context.getString(R.string.carbon_url_prefix) + context.getString(R.string.site_domain);
    }

    /**
     * @return value cut to at most length characters; null stays null
     */
    public static String truncate(String value, int length) {
        // length must not be negative; substring would throw. Lengths count UTF-16 chars.
        if (value == null || value.length() <= length) {
            return value;
        }
        return value.substring(0, length);
    }

    /**
     * A non-cancelable progress spinner on a transparent background. It is returned not shown.
     */
    public static Dialog LoadingSpinner(Context context) {
        // It cannot be cancelled by back or an outside tap, so the caller must dismiss it.
        Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(new ProgressBar(context));
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);

        Window window = dialog.getWindow();
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }

        return dialog;
    }

    /**
     * Opens a link in the app's screen for it: app://listenlive, app://podcasts (with playlistId, and with itemId plays
     * that episode), app://submitmedia (its query parameters are the screen's arguments), app://call dials the on-air
     * phone and the other app:// screens open the site's page of that name;
     * the site's URLs open the article screen, other web URLs the web screen.
     */
    public static void deepLink(String url, String title, MainActivity mainActivity, Realm realm) {
        // Opened with no origin, an article receives null referrer values.
        deepLink(url, title, mainActivity, realm, null, null);
    }

    /**
     * As deepLink; an article opened from here is told where the reader came from (originName, originUrl).
     */
    public static void deepLink(String url, String title, MainActivity mainActivity, Realm realm, String originName, String originUrl) {
        Uri uri = Uri.parse(url);
        if (!"app".equals(uri.getScheme())) {
            if (mainActivity.getString(R.string.site_domain).equals(uri.getHost())) {
                ArticleFragment fragment = new ArticleFragment();
                Bundle bundle = new Bundle();
                bundle.putString("requestURLString", url);
                bundle.putString("referrerName", originName);
                bundle.putString("referrerUrl", originUrl);
                fragment.setArguments(bundle);
                mainActivity.changeFragment(fragment);
            } else {
                mainActivity.changeFragment(WebFragment.newInstance(url, title));
            }
            return;
        }

        String screen = uri.getHost();
        if ("listenlive".equals(screen)) {
            mainActivity.changeFragment(new ListenLiveFragment());
        } else if ("podcasts".equals(screen)) {
            String playlistId = uri.getQueryParameter("playlistId");
            String itemId = uri.getQueryParameter("itemId");
            // The Podcast row is read only through this Realm; its URL is taken before the close
            // below.
            Realm podcastRealm = Realm.getDefaultInstance();
            Podcast podcast = itemId == null ? null : podcastRealm.where(Podcast.class).equalTo("podcastId", itemId).findFirst();
            if (podcast != null) {
                // Stored before the service starts, since the intent carries no URL.
                BrandedApplication.getContext().setSelectedPodcastURL(podcast.getPodcastURL());
                Intent intent = new Intent(mainActivity, PodcastService.class);
                intent.setAction(PodcastService.ACTION_PLAYER_PLAY_REMOTE);
                // From Android 8 a service started this way must call startForeground soon after,
                // or the system stops the app.
                ContextCompat.startForegroundService(mainActivity, intent);
                mainActivity.changeFragment(PodcastPlaylistFragment.detailsFragment(podcast.getPodcastURL(), title));
            } else {
                mainActivity.changeFragment(playlistId != null ? PodcastPlaylistFragment.newInstance(playlistId) : new PodcastPlaylistFragment());
            }
            podcastRealm.close();
        } else if ("submitmedia".equals(screen)) {
            SubmitMediaFragment fragment = new SubmitMediaFragment();
            Bundle bundle = new Bundle();
            if (uri.getQueryParameter("mediaType") != null) {
                try {
                    // Matched in upper case: "video" gives VIDEO.
                    bundle.putSerializable("mediaType", SubmitMediaFragment.Type.valueOf(uri.getQueryParameter("mediaType").toUpperCase(Locale.US)));
                } catch (IllegalArgumentException e) {
                    // a type the app does not know: the screen takes any media
                    e.printStackTrace();
                }
            }
            for (String key : new String[] {"subject", "directions", "showName"}) {
                if (uri.getQueryParameter(key) != null) {
                    bundle.putString(key, uri.getQueryParameter(key));
                }
            }
            if (uri.getQueryParameter("audioTimeLimit") != null) {
                try {
                    bundle.putDouble("audioTimeLimit", Double.parseDouble(uri.getQueryParameter("audioTimeLimit")));
                } catch (NumberFormatException e) {
                    // not a number: the screen keeps its own limit
                    e.printStackTrace();
                }
            }
            if (uri.getQueryParameter("displayShows") != null) {
                // Only "true", in any case, gives true; any other value gives false.
                bundle.putBoolean("displayShows", Boolean.parseBoolean(uri.getQueryParameter("displayShows")));
            }
            fragment.setArguments(bundle);
            mainActivity.changeFragment(fragment);
        } else if ("call".equals(screen)) {
            Realm onAirRealm = Realm.getDefaultInstance();
            // parseOnAirInfo keeps at most one row. With no row or no phone, nothing happens.
            OnAir onAir = onAirRealm.where(OnAir.class).findFirst();
            if (onAir != null && onAir.getPhone() != null) {
                mainActivity.startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + onAir.getPhone())));
            }
            onAirRealm.close();
        } else {
            mainActivity.changeFragment(WebFragment.newInstance(buildBaseUrl(mainActivity) + "/" + screen, title));
        }
    }

    /**
     * Closes the current screen and shows the URL in the web screen. The site marks some pages external; they open
     * there all the same.
     */
    public static void closeScreenAndOpenWebScreen(String url, MainActivity mainActivity, boolean external) {
        // The current screen's back-stack entry is popped first, so going back does not return to
        // it.
        mainActivity.getSupportFragmentManager().popBackStack();
        mainActivity.changeFragment(WebFragment.newInstance(url, null));
    }

    /**
     * Closes the current screen and opens the category screen of the URL.
     */
    public static void closeScreenAndOpenCategoryScreen(String url, MainActivity mainActivity) {
        mainActivity.getSupportFragmentManager().popBackStack();
        mainActivity.changeFragment(CategoryFragment.newInstance(url));
    }

    /**
     * A new empty file, named from the prefix and suffix, among the temporary files of the external cache.
     */
    public static File createTemporaryFile(Context context, String prefix, String suffix) throws IOException {
        // mkdirs returns false when the folder already exists. A folder that cannot be made shows
        // up as the IOException from createTempFile.
        File directory = new File(context.getExternalCacheDir(), "temp");
        directory.mkdirs();
        return File.createTempFile(prefix, suffix, directory);
    }

    public static boolean isOnline(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        // No active network counts as offline.
        return networkInfo != null && networkInfo.isConnected();
    }

    /**
     * @return true when a user is logged in with an account of their own (not an anonymous one)
     */
    public static boolean isValidUser() {
        ParseUser user = ParseUser.getCurrentUser();
        // An anonymous Parse user does not count.
        return user != null && !ParseAnonymousUtils.isLinked(user);
    }

    /**
     * Opens AdFreeActivity once NUM_DAYS_BEFORE_SHOWING_AD_FREE_PROMO days have passed since the app was installed,
     * and once more as a reminder NUM_SESSIONS_BEFORE_SHOWING_AD_FREE_PROMO_REMINDER sessions later (BrandedApplication
     * counts them); only while the ad-free offer is on and ads show.
     */
    public static void displayAdFreePromo(Activity activity, String locationId) {
        // An empty RevenueCat key turns the offer off.
        if (activity.getString(R.string.revenuecat_api_key).isEmpty() || BrandedApplication.getContext().isAdsHidden()) {
            return;
        }

        SharedPreferences prefs = activity.getSharedPreferences("com.quarotor.branded", Context.MODE_PRIVATE);
        long now = System.currentTimeMillis();
        boolean show = false;

        // No stored date means the first promo has not been shown yet.
        if (!prefs.contains(AdFreeActivity.AD_FREE_PROMO_SHOWN_DATE_KEY)) {
            long installed;
            try {
                installed = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).firstInstallTime;
            } catch (PackageManager.NameNotFoundException e) {
                // An unknown install time counts as now, so the promo waits the full number of
                // days.
                installed = now;
            }
            if (now - installed >= TimeUnit.DAYS.toMillis(AdFreeActivity.NUM_DAYS_BEFORE_SHOWING_AD_FREE_PROMO)) {
                // The session count restarts at 0 here, so the reminder's sessions are counted
                // from the first promo.
                prefs.edit().putLong(AdFreeActivity.AD_FREE_PROMO_SHOWN_DATE_KEY, now)
                        .putInt(AdFreeActivity.AD_FREE_PROMO_SESSION_COUNT_KEY, 0).apply();
                show = true;
            }
        } else if (!prefs.getBoolean(AdFreeActivity.AD_FREE_PROMO_REMINDER_SHOWN_KEY, false)
                && prefs.getInt(AdFreeActivity.AD_FREE_PROMO_SESSION_COUNT_KEY, 0) >= AdFreeActivity.NUM_SESSIONS_BEFORE_SHOWING_AD_FREE_PROMO_REMINDER) {
            // Marked before the activity opens, so the reminder shows only once.
            prefs.edit().putBoolean(AdFreeActivity.AD_FREE_PROMO_REMINDER_SHOWN_KEY, true).apply();
            show = true;
        }

        if (show) {
            Intent intent = new Intent(activity, AdFreeActivity.class);
            // false marks a promo the app opened on its own, as opposed to one the user asked for.
            intent.putExtra("userInitiated", false);
            intent.putExtra("locationId", locationId);
            activity.startActivity(intent);
        }
    }

    public static int pixelsFromDP(Context context, int dp) {
        // 16 dp at density 2.625 gives 42 px.
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

    /**
     * @return milliseconds as m:ss, or h:mm:ss from an hour on
     */
    public static String formatTime(double milliseconds) {
        // Rounded to whole seconds: 59,500 ms gives "1:00", 3,600,000 ms gives "1:00:00", and
        // negative values give "0:00".
        long seconds = Math.max(0, Math.round(milliseconds / 1000));
        if (seconds >= 3600) {
            return String.format(Locale.US, "%d:%02d:%02d", seconds / 3600, (seconds % 3600) / 60, seconds % 60);
        }
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }

    /**
     * @return the ad-unit path of a section of the app, e.g. "/6663/brandedApp/listenlive"
     */
    public static String buildDFPPath(String section, Context context) {
        // dfp_network_code is given without the leading slash.
        return "/" + context.getString(R.string.dfp_network_code) + "/brandedApp/" + section;
    }
}

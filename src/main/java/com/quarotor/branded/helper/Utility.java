package com.quarotor.branded.helper;

import android.app.Dialog;
import android.app.UiModeManager;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.view.Window;
import android.widget.ProgressBar;

import com.quarotor.branded.PodcastPlaylistFragment;
import com.quarotor.branded.R;
import com.quarotor.branded.activity.MainActivity;

import io.realm.Realm;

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
        if (value == null || value.length() <= length) {
            return value;
        }
        return value.substring(0, length);
    }

    /**
     * A non-cancelable progress spinner on a transparent background. It is returned not shown.
     */
    public static Dialog LoadingSpinner(Context context) {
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
     * Opens a link in the app's screen for it: app://podcasts (with playlistId) opens the podcasts screen.
     */
    public static void deepLink(String url, String title, MainActivity mainActivity, Realm realm) {
        Uri uri = Uri.parse(url);
        if ("app".equals(uri.getScheme()) && "podcasts".equals(uri.getHost())) {
            String playlistId = uri.getQueryParameter("playlistId");
            mainActivity.changeFragment(playlistId != null ? PodcastPlaylistFragment.newInstance(playlistId) : new PodcastPlaylistFragment());
        }
    }
}

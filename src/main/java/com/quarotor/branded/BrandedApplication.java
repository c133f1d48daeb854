/*
 * Holds app-wide state in a singleton set in onCreate and reached through getContext: the shared
 * player and media session, which player is current, the selected podcast URL, stream paths and ad
 * and purchase flags. onCreate initializes Realm, Parse, the image loader and, when a key is
 * configured, RevenueCat purchases, then restores the ad-free flag, counts sessions for the
 * ad-free promo and creates the notification channels. Two helpers read server settings stored in
 * Realm by MainActivity, and saveUserDataToInstallation links the Parse user to this device.
 * Activity start and stop callbacks keep a count that tells whether any activity is visible.
 */
package com.quarotor.branded;

import android.app.Activity;
import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.media.session.MediaSessionCompat;

import com.google.android.exoplayer2.ExoPlayer;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.parse.Parse;
import com.parse.ParseInstallation;
import com.parse.ParseUser;
import com.quarotor.branded.activity.AdFreeActivity;
import com.quarotor.branded.model.GenericPodcast;
import com.quarotor.branded.model.Setting;
import com.quarotor.branded.model.SiteInfo;
import com.quarotor.branded.service.PodcastService;
import com.revenuecat.purchases.Purchases;
import com.revenuecat.purchases.PurchasesConfiguration;

import io.realm.Realm;

/**
 * Registers itself as its own lifecycle callback in onCreate; only the started and stopped
 * callbacks do anything.
 */
public class BrandedApplication extends Application implements Application.ActivityLifecycleCallbacks {
    public enum PlayerType {
        PODCASTS,
        LISTENLIVE
    }

    /**
     * Assigned at the start of onCreate, so getContext returns this instance for all code that
     * runs after that.
     */
    private static BrandedApplication instance;

    /**
     * Set through setmSession and setmPlayer and shared app-wide through getContext; this class
     * never creates or releases them.
     */
    private MediaSessionCompat mSession;
    private ExoPlayer mPlayer;
    /**
     * Null until a caller chooses a player; otherwise PODCASTS or LISTENLIVE.
     */
    private PlayerType currentPlayer;
    private boolean podcastPlaying = false;
    /**
     * Starts empty rather than null, and getSelectedPodcast passes it straight to
     * PodcastService.getPodcast on each call without caching.
     */
    private String selectedPodcastURL = "";
    private String externalStreamURL;
    private String downloadedStreamPath;
    private boolean adsHidden = false;
    private boolean purchasing = false;
    private boolean onChatScreen = false;
    private boolean preRollVideoShown = false;
    /**
     * Incremented in onActivityStarted and decremented in onActivityStopped; zero means no
     * activity is started, which isInBackground reports.
     */
    private int startedActivities = 0;

    public static BrandedApplication getContext() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Assigned first so any code the initializers below trigger can already use getContext.
        instance = this;

        Realm.init(this);
        Parse.initialize(this);
        ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));

        String revenueCatKey = getString(R.string.revenuecat_api_key);
        // Purchases is configured only when the resource holds a key, so builds without one skip
        // purchases setup.
        if (!revenueCatKey.isEmpty()) {
            Purchases.configure(new PurchasesConfiguration.Builder(this, revenueCatKey).build());
        }

        // AdFreeActivity stores the purchase under the entitlement key
        SharedPreferences prefs = getSharedPreferences("com.quarotor.branded", MODE_PRIVATE);
        // Defaults to false, so ads show until a stored entitlement says otherwise.
        adsHidden = prefs.getBoolean(getString(R.string.iap_entitlement_key), false);

        // A new session for the ad-free promo's reminder (Utility.displayAdFreePromo)
        if (prefs.contains(AdFreeActivity.AD_FREE_PROMO_SHOWN_DATE_KEY)) {
            // Counts from 0 when the key is absent and adds one per process start, e.g. a stored 2
            // becomes 3; nothing is counted until the promo's shown date exists.
            prefs.edit().putInt(AdFreeActivity.AD_FREE_PROMO_SESSION_COUNT_KEY,
                    prefs.getInt(AdFreeActivity.AD_FREE_PROMO_SESSION_COUNT_KEY, 0) + 1).apply();
        }

        // Notification channels exist only from API 26; creating a channel with an existing id
        // updates it rather than adding another, so this runs on every launch without duplicates.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = getSystemService(NotificationManager.class);
            // The stream channel is low importance, which shows without sound; the general channel
            // is high importance, which may pop up on screen.
            manager.createNotificationChannel(new NotificationChannel("branded_stream_notification_channel", "Player", NotificationManager.IMPORTANCE_LOW));
            manager.createNotificationChannel(new NotificationChannel("branded_notification_channel", "Notifications", NotificationManager.IMPORTANCE_HIGH));
        }

        registerActivityLifecycleCallbacks(this);
    }

    public MediaSessionCompat getmSession() {
        return mSession;
    }

    public void setmSession(MediaSessionCompat mSession) {
        this.mSession = mSession;
    }

    public ExoPlayer getmPlayer() {
        return mPlayer;
    }

    public void setmPlayer(ExoPlayer mPlayer) {
        this.mPlayer = mPlayer;
    }

    /**
     * True while the shared player is set to play.
     */
    public boolean isPlaying() {
        return mPlayer != null && mPlayer.getPlayWhenReady();
    }

    public boolean isPodcastPlaying() {
        return podcastPlaying;
    }

    public void setPodcastPlaying(boolean podcastPlaying) {
        this.podcastPlaying = podcastPlaying;
    }

    public PlayerType getCurrentPlayer() {
        return currentPlayer;
    }

    public void setCurrentPlayer(PlayerType currentPlayer) {
        this.currentPlayer = currentPlayer;
    }

    public String getSelectedPodcastURL() {
        return selectedPodcastURL;
    }

    public void setSelectedPodcastURL(String selectedPodcastURL) {
        this.selectedPodcastURL = selectedPodcastURL;
    }

    public GenericPodcast getSelectedPodcast() {
        return PodcastService.getPodcast(selectedPodcastURL);
    }

    public String getExternalStreamURL() {
        return externalStreamURL;
    }

    public void setExternalStreamURL(String externalStreamURL) {
        this.externalStreamURL = externalStreamURL;
    }

    public String getDownloadedStreamPath() {
        return downloadedStreamPath;
    }

    public void setDownloadedStreamPath(String downloadedStreamPath) {
        this.downloadedStreamPath = downloadedStreamPath;
    }

    public boolean isAdsHidden() {
        return adsHidden;
    }

    public void setAdsHidden(boolean adsHidden) {
        this.adsHidden = adsHidden;
    }

    public void setPurchasing(boolean purchasing) {
        this.purchasing = purchasing;
    }

    public boolean isPreRollVideoShown() {
        return preRollVideoShown;
    }

    public void setPreRollVideoShown(boolean preRollVideoShown) {
        this.preRollVideoShown = preRollVideoShown;
    }

    /**
     * Milliseconds between banner refreshes: the site's setting, else the app's default.
     */
    public long getAdRefreshFrequencyListenLive() {
        // A fresh Realm instance is opened and closed within the call; the value is copied into a
        // primitive before closing because managed objects can't be read after close.
        Realm realm = Realm.getDefaultInstance();
        Setting setting = realm.where(Setting.class).equalTo("settingName", "adRefreshFrequencyListenLive").findFirst();
        // The stored value is text parsed as a long, e.g. "30000" gives 30000; text that isn't a
        // number makes parseLong throw NumberFormatException to the caller.
        long frequency = setting != null ? Long.parseLong(setting.getSettingValue()) : getResources().getInteger(R.integer.ad_refresh_frequency_listen_live);
        realm.close();
        return frequency;
    }

    /**
     * The Primis video takes the in-article ad's place where the site has a Primis placement.
     */
    public boolean isInArticleVideoAdEnabled() {
        Realm realm = Realm.getDefaultInstance();
        SiteInfo siteInfo = realm.where(SiteInfo.class).findFirst();
        // True only when a SiteInfo row exists and its primisId is both non-null and non-empty.
        boolean enabled = siteInfo != null && siteInfo.getPrimisId() != null && !siteInfo.getPrimisId().isEmpty();
        realm.close();
        return enabled;
    }

    /**
     * Copies the user's contact fields to this device's push installation.
     */
    public void saveUserDataToInstallation() {
        // Does nothing when no user is logged in.
        ParseUser user = ParseUser.getCurrentUser();
        if (user != null) {
            ParseInstallation installation = ParseInstallation.getCurrentInstallation();
            installation.put("user", user);
            // Only keys the user has are copied, so a missing field leaves the installation's
            // earlier value in place rather than clearing it.
            for (String key : new String[] {"name", "emailAddress", "phone", "zip"}) {
                if (user.getString(key) != null) {
                    installation.put(key, user.getString(key));
                }
            }
            // Saved asynchronously with no callback, so the caller never learns whether it
            // succeeded.
            installation.saveInBackground();
        }
    }

    public boolean isOnChatScreen() {
        return onChatScreen;
    }

    public boolean isInBackground() {
        // Counts started rather than resumed activities, so an activity paused behind a dialog
        // still counts as foreground.
        return startedActivities == 0;
    }

    @Override
    public void onActivityStarted(Activity activity) {
        startedActivities++;
    }

    @Override
    public void onActivityStopped(Activity activity) {
        startedActivities--;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}

/*
 * Hosts every screen: a toolbar, a navigation drawer and a container whose fragment changeFragment
 * swaps, putting the old one on the back stack. On creation it fetches the app settings from the
 * site, replaces the stored StreamingPlayer, SiteInfo, PreRoll, Setting and Contact rows with them
 * in a single Realm transaction, and then opens Listen Live through Utility.deepLink when this is
 * a fresh start not opened by a push. A push's url, read from the Parse data extra, is opened on a
 * fresh start and on each new intent. Android Auto podcasts are preloaded at start, with the
 * result ignored.
 */
package com.quarotor.branded.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.quarotor.branded.NavigationDrawerFragment;
import com.quarotor.branded.R;
import com.quarotor.branded.helper.Utility;
import com.quarotor.branded.model.BrandedJsonObjectRequest;
import com.quarotor.branded.model.CompletionHandler;
import com.quarotor.branded.model.Contact;
import com.quarotor.branded.model.PreRoll;
import com.quarotor.branded.model.Setting;
import com.quarotor.branded.model.SiteInfo;
import com.quarotor.branded.model.StreamingPlayer;
import com.quarotor.branded.model.VolleySingleton;
import com.quarotor.branded.service.PodcastService;

import io.realm.Realm;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends AppCompatActivity {
    public NavigationDrawerFragment mNavigationDrawerFragment;
    /**
     * The button back to Listen Live; changeFragment makes it visible and opaque each time a
     * screen opens.
     */
    public ImageButton imageButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        changeTitle(null);

        mNavigationDrawerFragment = new NavigationDrawerFragment();
        getSupportFragmentManager().beginTransaction().replace(R.id.navigationDrawer, mNavigationDrawerFragment).commit();
        mNavigationDrawerFragment.setUp((DrawerLayout) findViewById(R.id.drawerLayout), toolbar);

        // Every screen but Listen Live shows this way back to it
        imageButton = findViewById(R.id.imageButton);
        imageButton.setOnClickListener(v -> Utility.deepLink("app://listenlive", null, this, null));

        // Listen Live reads the settings, so it opens once they are stored
        downloadSettings(savedInstanceState == null && !openPush(getIntent()));
        // Both callbacks are empty, so the preload's outcome has no effect on this screen.
        PodcastService.preloadAndroidAutoPodcasts(this, new CompletionHandler() {
            @Override
            public void onSuccess() {
            }

            @Override
            public void onFailure() {
            }
        });
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // A push tapped while the activity exists arrives here; its URL opens at once and the
        // result isn't used.
        openPush(intent);
    }

    /**
     * Opens the URL of the push that started this activity, if any.
     */
    private boolean openPush(Intent intent) {
        // Parse delivers the push payload as a JSON string in this extra; without it there is
        // nothing to open.
        String data = intent.getStringExtra("com.parse.Data");
        if (data != null) {
            try {
                String url = new JSONObject(data).optString("url");
                // A payload without a url counts as no push, so a fresh start still opens Listen
                // Live.
                if (!url.isEmpty()) {
                    Utility.deepLink(url, null, this, null);
                    return true;
                }
            } catch (JSONException e) {
                // Malformed JSON is logged and also treated as no push.
                e.printStackTrace();
            }
        }
        return false;
    }

    public void changeFragment(Fragment fragment) {
        // Each new screen starts with the Listen Live button visible and fully opaque.
        imageButton.setVisibility(View.VISIBLE);
        imageButton.setAlpha(1f);
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        // The very first screen isn't put on the back stack, so Back from it leaves the activity
        // instead of showing an empty container.
        if (getSupportFragmentManager().findFragmentById(R.id.container) != null) {
            transaction.addToBackStack(null);
        }
        transaction.replace(R.id.container, fragment).commit();
    }

    public void changeTitle(String title) {
        // Null stands for the app name, which screens without a title of their own use.
        getSupportActionBar().setTitle(title != null ? title : getString(R.string.app_name));
    }

    public void toggleFullScreen() {
        // Switches between the bar shown in a normal window and the bar hidden with
        // FLAG_FULLSCREEN, which also hides the status bar.
        if (getSupportActionBar().isShowing()) {
            getSupportActionBar().hide();
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        } else {
            getSupportActionBar().show();
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
    }

    private void downloadSettings(final boolean openListenLive) {
        BrandedJsonObjectRequest jsObjRequest = new BrandedJsonObjectRequest
                (this, Request.Method.GET, Utility.buildBaseUrl(this) + "/app-settings/", null,
                        new Response.Listener<JSONObject>() {

                            @Override
                            public void onResponse(JSONObject response) {
                                Realm realm = Realm.getDefaultInstance();
                                // All deletes and inserts of saveSettings run in one transaction,
                                // so readers see either the old settings or the complete new set.
                                realm.beginTransaction();
                                try {
                                    saveSettings(realm, response);
                                    realm.commitTransaction();
                                } catch (JSONException e) {
                                    // A missing required field, streamingPlayer, its hlsUrl,
                                    // siteInfo, or a settings entry's name or value, aborts the
                                    // whole save and keeps the previous settings.
                                    realm.cancelTransaction();
                                    e.printStackTrace();
                                }
                                realm.close();
                                // Listen Live opens whether or not the save worked, and only after
                                // the Realm is closed.
                                openListenLive(openListenLive);
                            }
                        }, new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        VolleyLog.e("Error: ", error.getMessage());
                        // On a network error Listen Live still opens, using whatever settings were
                        // stored before.
                        openListenLive(openListenLive);
                    }
                });

        VolleySingleton.getInstance(this).addToRequestQueue(jsObjRequest);
    }

    private void openListenLive(boolean open) {
        // Skipped once the activity's state is saved, since committing a fragment transaction
        // after that point throws; open is false on recreation and on push starts.
        if (open && !getSupportFragmentManager().isStateSaved()) {
            Utility.deepLink("app://listenlive", null, this, null);
        }
    }

    private void saveSettings(Realm realm, JSONObject response) throws JSONException {
        // Every stored row of these five types is deleted first, so the response fully replaces
        // them; a response without preRoll or contact leaves no row of that type.
        realm.where(StreamingPlayer.class).findAll().deleteAllFromRealm();
        realm.where(SiteInfo.class).findAll().deleteAllFromRealm();
        realm.where(PreRoll.class).findAll().deleteAllFromRealm();
        realm.where(Setting.class).findAll().deleteAllFromRealm();
        realm.where(Contact.class).findAll().deleteAllFromRealm();

        JSONObject jsonPlayer = response.getJSONObject("streamingPlayer");
        StreamingPlayer streamingPlayer = realm.createObject(StreamingPlayer.class);
        streamingPlayer.setHlsUrl(jsonPlayer.getString("hlsUrl"));
        // hlsUrl is required and throws if absent; plsUrl is optional.
        streamingPlayer.setPlsUrl(jsonPlayer.optString("plsUrl"));

        JSONObject jsonSiteInfo = response.getJSONObject("siteInfo");
        SiteInfo siteInfo = realm.createObject(SiteInfo.class);
        siteInfo.setCallSign(jsonSiteInfo.optString("callSign"));
        siteInfo.setPrimisId(jsonSiteInfo.optString("primisId"));

        // preRoll and contact are optional sections; when absent no row is created.
        JSONObject jsonPreRoll = response.optJSONObject("preRoll");
        if (jsonPreRoll != null) {
            PreRoll preRoll = realm.createObject(PreRoll.class);
            preRoll.setVideo(jsonPreRoll.optString("video"));
            preRoll.setImpression(jsonPreRoll.optString("impression"));
            preRoll.setConfirmationURL(jsonPreRoll.optString("confirmationURL"));
        }

        JSONArray jsonSettings = response.optJSONArray("settings");
        // A missing settings array adds no rows; e.g. the entry
        // {"name":"adRefreshFrequencyListenLive","value":"30000"} becomes the Setting that
        // BrandedApplication reads as 30000 milliseconds.
        for (int i = 0; jsonSettings != null && i < jsonSettings.length(); i++) {
            Setting setting = realm.createObject(Setting.class);
            setting.setSettingName(jsonSettings.getJSONObject(i).getString("name"));
            setting.setSettingValue(jsonSettings.getJSONObject(i).getString("value"));
        }

        JSONObject jsonContact = response.optJSONObject("contact");
        if (jsonContact != null) {
            Contact contact = realm.createObject(Contact.class);
            contact.setMediaSubmissionEmail(jsonContact.optString("mediaSubmissionEmail"));
        }
    }
}

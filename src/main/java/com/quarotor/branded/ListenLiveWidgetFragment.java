/*
 * Shows a compact listen-now bar whose label, on-air text, play/pause icon and click actions
 * depend on which player, if any, the application reports as current. Each onResume runs
 * setupButtonState, which picks one of three setups: podcasts, live stream, or a default built
 * from the first stored OnAir record in Realm. Button taps toggle playback by sending play or stop
 * intents to the stream or podcast service and swap the icon at once. Taps on the whole widget
 * deep-link to the live or podcast screen. Views are looked up once in onCreateView and must exist
 * before any setup method runs.
 */
package com.quarotor.branded;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.fragment.app.Fragment;

import com.quarotor.branded.activity.MainActivity;
import com.quarotor.branded.helper.Analytics;
import com.quarotor.branded.helper.Utility;
import com.quarotor.branded.model.GenericPodcast;
import com.quarotor.branded.model.OnAir;
import com.quarotor.branded.service.PodcastService;
import com.quarotor.branded.service.StreamService;

import io.realm.Realm;

public class ListenLiveWidgetFragment extends Fragment {

    private View parentView;
    private Button listenNowButton;
    private TextView onAirTextView;
    private RelativeLayout listenLiveWidgetView;


    // ---------------------------------------------------------------------------------------- //
    // ----------------------------------------- Setup ------------------------------------------//
    // ---------------------------------------------------------------------------------------- //

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without attaching to the container, since the fragment manager attaches the
        // returned root; the three views below are cached so later setup calls can update them in
        // place.
        parentView = inflater.inflate(R.layout.fragment_listen_live_widget, container, false);

        // Setup Button
        listenNowButton = parentView.findViewById(R.id.listenNowButton);

        // Setup On Air TextView
        onAirTextView = parentView.findViewById(R.id.onAirTextView);
        onAirTextView.setSelected(true);

        // Setup View
        listenLiveWidgetView = parentView.findViewById(R.id.listenLiveWidgetView);

        // Return View
        return parentView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Rebuilds the text, icon and listeners on every resume so the bar reflects playback that
        // changed while the fragment was hidden; each setOnClickListener call replaces the earlier
        // listener rather than adding one.
        setupButtonState();
    }


    // ---------------------------------------------------------------------------------------- //
    // ------------------------------------- Button Setup ---------------------------------------//
    // ---------------------------------------------------------------------------------------- //

    private void setupButtonState() {

        // Update On Air Button
        if (BrandedApplication.getContext().getCurrentPlayer() != null) {

            // Any non-null player other than PODCASTS is handled as the live stream; a null player
            // goes to the default setup.
            if (BrandedApplication.getContext().getCurrentPlayer() == BrandedApplication.PlayerType.PODCASTS) {
                setupPodcastsButton();
            }
            else {
                setupListenLiveButton();
            }
        }
        else {
            setupDefaultButton();
        }
    }

    private void setupDefaultButton() {

        // The Realm instance opened here is closed at the end, after the listeners are set; the
        // listeners re-query Realm themselves instead of reading onAir, since a managed object
        // can't be read once its Realm is closed.
        Realm realm = Realm.getDefaultInstance();
        final OnAir onAir = realm.where(OnAir.class).findFirst();
        // With no valid OnAir record the button keeps its current text and gets no new click
        // listeners.
        if (onAir != null && onAir.isValid()) {

            // Setup Listen Now Button
            listenNowButton.setText(getString(R.string.listen_now));
            setPlayImage();

            // Update On Air String
            if(onAir.isGoToOnDemand()) {
                onAirTextView.setText(getString(R.string.on_air_show_radio_on_demand));
            }
            else {
                onAirTextView.setText(onAir.getName().toUpperCase());
            }

            // Assign Listeners
            listenNowButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    goListenLiveOrPodcasts();
                }
            });
            listenLiveWidgetView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    goListenLiveOrPodcasts();
                }
            });
        }
        realm.close();
    }

    private void setupListenLiveButton() {
        Realm realm = Realm.getDefaultInstance();
        final OnAir onAir = realm.where(OnAir.class).findFirst();
        if (onAir != null && onAir.isValid()) {

            // On-demand shows use the default button
            if(onAir.isGoToOnDemand()) {
                // Calls setupDefaultButton while this Realm is still open; that method opens and
                // closes its own instance, and Realm counts instances per thread, so the close
                // below still balances this one.
                setupDefaultButton();
            }
            else {
                // Setup Listen Now Button With Corresponding Image
                listenNowButton.setText(getString(R.string.now_playing));

                // The icon shows the action a tap will take: pause while audio plays, play
                // otherwise.
                if (BrandedApplication.getContext().isPlaying() ) {
                    setPauseImage();
                } else {
                    setPlayImage();
                }

                // Update On Air Str
                onAirTextView.setText(onAir.getName().toUpperCase());

                // Assign Listeners
                listenNowButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        playPauseListenLive();
                    }
                });
                listenLiveWidgetView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Tapping the widget body opens the live screen without changing playback;
                        // only the button toggles the stream.
                        goListenLive();
                    }
                });
            }
        }
        realm.close();
    }

    private void setupPodcastsButton() {
        // Setup Listen Now Button With Corresponding Image
        listenNowButton.setText(getString(R.string.now_playing));

        if (BrandedApplication.getContext().isPlaying() ) {
            setPauseImage();
        } else {
            setPlayImage();
        }

        // Update On Air Str
        GenericPodcast podcast = BrandedApplication.getContext().getSelectedPodcast();
        if(podcast != null) {
            // Example: show "Morning" and title "Ep 4" give "MORNING: EP 4"; an empty show gives
            // just "EP 4". With no selected podcast the text is left as it was.
            String onAirStr = (podcast.getShow().isEmpty()) ? podcast.getTitle() : podcast.getShow() + ": " + podcast.getTitle();
            onAirTextView.setText(onAirStr.toUpperCase());
        }

        // Assign Listeners
        listenNowButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                playPausePodcasts();
            }
        });
        listenLiveWidgetView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                goPodcasts();
            }
        });
    }


    // ---------------------------------------------------------------------------------------- //
    // ---------------------------------- Set Play/Pause Images ---------------------------------//
    // ---------------------------------------------------------------------------------------- //

    private void setPlayImage() {
        // The cast requires the resource to decode to a BitmapDrawable. The bitmap is scaled to 10
        // by 12 dp, converted to pixels for the device density, with filtering on to smooth the
        // resize.
        Bitmap bitmapImage = ((BitmapDrawable) getResources().getDrawable(R.drawable.listen_live_player_play)).getBitmap();
        Drawable d = new BitmapDrawable(getResources(), Bitmap.createScaledBitmap(bitmapImage, Utility.pixelsFromDP(getActivity(), 10), Utility.pixelsFromDP(getActivity(), 12), true));
        // Android 5.0 and Above
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // SRC_IN keeps the icon's shape and replaces its colour with link_color.
            d.setColorFilter(getResources().getColor(R.color.link_color), PorterDuff.Mode.SRC_IN);
            // The drawable goes in the right compound slot, so the icon sits after the label.
            listenNowButton.setCompoundDrawablesWithIntrinsicBounds(null, null, d, null);
        }
        // Fallback
        else {
            // Below Lollipop the drawable is wrapped so DrawableCompat can apply the tint, because
            // the framework Drawable.setTint call only exists from Lollipop on.
            d = DrawableCompat.wrap(d);
            DrawableCompat.setTint(d, getResources().getColor(R.color.link_color));
            listenNowButton.setCompoundDrawablesWithIntrinsicBounds(null, null, d, null);
        }
        // Adds 6 dp between the label and the icon.
        listenNowButton.setCompoundDrawablePadding(Utility.pixelsFromDP(getActivity(), 6));
    }

    private void setPauseImage() {
        // Same scaling, tint, placement and padding as setPlayImage, using the pause artwork.
        Bitmap bitmapImage = ((BitmapDrawable) getResources().getDrawable(R.drawable.listen_live_player_pause)).getBitmap();
        Drawable d = new BitmapDrawable(getResources(), Bitmap.createScaledBitmap(bitmapImage, Utility.pixelsFromDP(getActivity(), 10), Utility.pixelsFromDP(getActivity(), 12), true));
        // Android 5.0 and Above
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            d.setColorFilter(getResources().getColor(R.color.link_color), PorterDuff.Mode.SRC_IN);
            listenNowButton.setCompoundDrawablesWithIntrinsicBounds(null, null, d, null);
        }
        // Fallback
        else {
            d = DrawableCompat.wrap(d);
            DrawableCompat.setTint(d, getResources().getColor(R.color.link_color));
            listenNowButton.setCompoundDrawablesWithIntrinsicBounds(null, null, d, null);
        }
        listenNowButton.setCompoundDrawablePadding(Utility.pixelsFromDP(getActivity(), 6));
    }


    // ---------------------------------------------------------------------------------------- //
    // ---------------------------------- Launch Screen Methods ---------------------------------//
    // ---------------------------------------------------------------------------------------- //

    private void goListenLiveOrPodcasts() {
        // Get Current On Air Show
        Realm realm = Realm.getDefaultInstance();
        // Reads the first OnAir record fresh at click time, so the target follows the latest
        // stored mode; with no valid record the tap does nothing.
        final OnAir onAir = realm.where(OnAir.class).findFirst();
        if (onAir != null && onAir.isValid()) {
            if(onAir.isGoToOnDemand()) {
                goPodcasts();
            }
            else {
                goListenLive();
            }
        }
        realm.close();
    }

    private void goListenLive() {
        // Navigation goes through the deep-link helper with an empty second argument; the cast
        // requires the host activity to be a MainActivity.
        String url = "app://listenlive";
        Utility.deepLink(url, "", (MainActivity) getActivity(), null);
    }

    private void goPodcasts() {
        String url = "app://podcasts";
        Utility.deepLink(url, "", (MainActivity) getActivity(), null);
    }


    // ---------------------------------------------------------------------------------------- //
    // ------------------------------------ Play/Pause Methods ----------------------------------//
    // ---------------------------------------------------------------------------------------- //

    private void playPauseListenLive() {
        // The icon is switched right after the intent is sent rather than when the service reports
        // back, so it reflects the requested state.
        if((BrandedApplication.getContext().isPlaying() )) {
            stopStreamService();
            setPlayImage();
        }
        else {
            startStreamService();
            setPauseImage();
        }
    }

    private void playPausePodcasts() {
        if(BrandedApplication.getContext().isPlaying() ){
            // Without a selected podcast, neither branch sends an intent, changes the icon or logs
            // analytics.
            if(BrandedApplication.getContext().getSelectedPodcast() != null) {

                // Stop Services and Change Image
                stopPodcastService();
                setPlayImage();

                // FireBase Tracking
                Analytics.getInstance(getActivity()).trackFirebasePodcastEvent("pause", BrandedApplication.getContext().getSelectedPodcast(), null, getActivity());
                // Two analytics calls per toggle: a generic podcast event and a player event
                // tagged with the source "listen now bar".
                Analytics.getInstance(getActivity()).trackFirebasePodcastPlayerEvent(Analytics.PodcastPlayerEvent.AUDIO_PAUSE, "listen now bar", BrandedApplication.getContext().getSelectedPodcast(), getActivity());
            }
        }
        else {
            if(BrandedApplication.getContext().getSelectedPodcast() != null) {

                // Start Services and Change Image
                startPodcastService();
                setPauseImage();

                // FireBase Tracking
                Analytics.getInstance(getActivity()).trackFirebasePodcastEvent("play", BrandedApplication.getContext().getSelectedPodcast(), null, getActivity());
                Analytics.getInstance(getActivity()).trackFirebasePodcastPlayerEvent(Analytics.PodcastPlayerEvent.AUDIO_PLAYBACK, "listen now bar", BrandedApplication.getContext().getSelectedPodcast(), getActivity());
            }
        }
    }

    // Start and Stop Listen Live Service
    private void startStreamService() {
        Intent serviceIntent = new Intent(getActivity(), StreamService.class);
        serviceIntent.setAction("com.quarotor.mycountry955.ACTION_PLAYER_PLAY");
        // startForegroundService is used for the stop action too, and ContextCompat falls back to
        // startService before Oreo. The action string tells StreamService whether to play or stop.
        ContextCompat.startForegroundService(getActivity(), serviceIntent);
    }

    private void stopStreamService() {
        Intent serviceIntent = new Intent(getActivity(), StreamService.class);
        serviceIntent.setAction("com.quarotor.mycountry955.ACTION_PLAYER_STOP");
        ContextCompat.startForegroundService(getActivity(), serviceIntent);
    }

    // Start and Stop Podcast Service
    private void startPodcastService() {
        // PodcastService receives the same action strings as StreamService; the target class alone
        // decides which player handles them.
        Intent serviceIntent = new Intent(getActivity(), PodcastService.class);
        serviceIntent.setAction("com.quarotor.mycountry955.ACTION_PLAYER_PLAY");
        ContextCompat.startForegroundService(getActivity(), serviceIntent);
    }

    private void stopPodcastService() {
        Intent serviceIntent = new Intent(getActivity(), PodcastService.class);
        serviceIntent.setAction("com.quarotor.mycountry955.ACTION_PLAYER_STOP");
        ContextCompat.startForegroundService(getActivity(), serviceIntent);
    }


    /**
     * The body is empty and does not call super, so nothing is written to outState from here.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {}
}

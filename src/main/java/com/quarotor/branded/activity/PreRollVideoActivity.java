/*
 * Plays a pre-roll video from the intent's "url" extra, then starts the live stream in
 * StreamService as a foreground service. A GET to the "impression" URL goes out when the video is
 * prepared, and one to "confirmationURL" when it completes. Both completion and a playback error
 * lead to startListenLive, which marks the pre-roll as shown and finishes the activity.
 */
package com.quarotor.branded.activity;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.VideoView;

import androidx.core.content.ContextCompat;

import com.android.volley.Request;
import com.android.volley.toolbox.StringRequest;
import com.quarotor.branded.BrandedApplication;
import com.quarotor.branded.R;
import com.quarotor.branded.model.VolleySingleton;
import com.quarotor.branded.service.StreamService;

/**
 * Plays the pre-roll video of the settings before the live stream, reporting its impression and confirmation.
 */
public class PreRollVideoActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pre_roll_video);

        final Bundle extras = getIntent().getExtras();
        VideoView videoView = findViewById(R.id.videoView);
        videoView.setOnPreparedListener(mp -> track(extras.getString("impression")));
        videoView.setOnCompletionListener(mp -> {
            track(extras.getString("confirmationURL"));
            startListenLive();
        });
        // Returning true marks the error as handled, so the completion listener is not also
        // called. The stream starts once, with no confirmation tracked.
        videoView.setOnErrorListener((mp, what, extra) -> {
            startListenLive();
            return true;
        });
        videoView.setVideoURI(Uri.parse(extras.getString("url")));
        videoView.start();
    }

    private void track(String url) {
        // Null or empty URLs are skipped. The response body is ignored, and errors are only
        // printed to standard output.
        if (url != null && !url.isEmpty()) {
            VolleySingleton.getInstance(this).addToRequestQueue(new StringRequest(Request.Method.GET, url, response -> {
            }, error -> System.out.println(error)));
        }
    }

    private void startListenLive() {
        BrandedApplication.getContext().setPreRollVideoShown(true);

        Intent intent = new Intent(this, StreamService.class);
        intent.setAction(StreamService.ACTION_PLAYER_PLAY);
        ContextCompat.startForegroundService(this, intent);
        finish();
    }
}

package com.quarotor.branded.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import androidx.core.content.ContextCompat;

import com.quarotor.branded.service.StreamService;

/**
 * The interstitial pre-roll. There is no ad service here: it starts the live stream and finishes.
 */
public class PreRollIMAActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = new Intent(this, StreamService.class);
        intent.setAction(StreamService.ACTION_PLAYER_PLAY);
        ContextCompat.startForegroundService(this, intent);
        finish();
    }
}

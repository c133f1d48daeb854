package com.quarotor.branded.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.parse.ParsePushBroadcastReceiver;
import com.quarotor.branded.parsepush.ParseReceiver;

/**
 * The target of a push notification: hands the push to ParseReceiver.onPushOpen, which opens its URL in MainActivity.
 */
public class NotificationActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent openIntent = new Intent(this, ParseReceiver.class);
        openIntent.setAction(ParsePushBroadcastReceiver.ACTION_PUSH_OPEN);
        if (getIntent().getExtras() != null) {
            openIntent.putExtras(getIntent().getExtras());
        }
        sendBroadcast(openIntent);

        finish();
    }
}

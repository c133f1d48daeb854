// Stand-in for the Parse Android SDK's com.parse API: hands Parse's push intents to the app's receiver.
package com.parse;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class ParsePushBroadcastReceiver extends BroadcastReceiver {
    public static final String KEY_PUSH_DATA = "com.parse.Data";
    public static final String ACTION_PUSH_RECEIVE = "com.parse.push.intent.RECEIVE";
    public static final String ACTION_PUSH_OPEN = "com.parse.push.intent.OPEN";
    public static final String ACTION_PUSH_DELETE = "com.parse.push.intent.DELETE";

    @Override
    public void onReceive(Context context, Intent intent) {
        // DELETE is ignored and both hooks are empty; Parse's receiver shows notifications and
        // opens activities.
        String action = intent == null ? null : intent.getAction();
        if (ACTION_PUSH_RECEIVE.equals(action)) {
            onPushReceive(context, intent);
        } else if (ACTION_PUSH_OPEN.equals(action)) {
            onPushOpen(context, intent);
        }
    }

    protected void onPushReceive(Context context, Intent intent) {
    }

    protected void onPushOpen(Context context, Intent intent) {
    }
}

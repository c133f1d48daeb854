/*
 * Turns lock-screen player broadcasts into commands for StreamService. A stop broadcast starts the
 * service with the stop action and logs a pause event, and a play broadcast does the same with the
 * play action and a play event. Any other action is ignored.
 */
package com.quarotor.branded.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import androidx.core.content.ContextCompat;

import com.quarotor.branded.helper.Analytics;
import com.quarotor.branded.service.StreamService;

public class NotificationPlayerBroadcastReceiver extends BroadcastReceiver 
{
	@Override
	public void onReceive(Context context, Intent intent)
	{
		if (context != null && intent != null)
		{
			if (intent.getAction().equals("com.quarotor.mycountry955.BROADCAST_PLAYER_STOP"))
			{
				Intent i = new Intent(context, StreamService.class);
				i.setAction("com.quarotor.mycountry955.ACTION_PLAYER_STOP");
				// ContextCompat falls back to startService below API 26, so the command reaches
				// the service on older devices too.
				ContextCompat.startForegroundService(context, i);
				Analytics.getInstance(context).trackFirebaseStreamingPlayerEvent("pause", "lock screen", context);
			}
			else if (intent.getAction().equals("com.quarotor.mycountry955.BROADCAST_PLAYER_PLAY"))
			{
				Intent i = new Intent(context, StreamService.class);
				i.setAction("com.quarotor.mycountry955.ACTION_PLAYER_PLAY");
				ContextCompat.startForegroundService(context, i);
				Analytics.getInstance(context).trackFirebaseStreamingPlayerEvent("play", "lock screen", context);
			}
		}
	}
}

/*
 * Routes lock-screen play and stop broadcasts to PodcastService, but only while the application
 * has a selected podcast. With none selected, the broadcast is dropped without starting the
 * service or logging anything. Each handled command logs two analytics events for the selected
 * podcast: a podcast event ("pause" or "play") and a player event with source "lock screen".
 */
package com.quarotor.branded.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import androidx.core.content.ContextCompat;

import com.quarotor.branded.BrandedApplication;
import com.quarotor.branded.helper.Analytics;
import com.quarotor.branded.service.PodcastService;

public class NotificationPodcastPlayerBroadcastReceiver extends BroadcastReceiver
{
	@Override
	public void onReceive(Context context, Intent intent)
	{
		if (context != null && intent != null)
		{
			if (intent.getAction().equals("com.quarotor.mycountry955.BROADCAST_PLAYER_STOP"))
			{
				// This check comes before the service start, so PodcastService gets a command only
				// while a podcast is selected.
				if (BrandedApplication.getContext().getSelectedPodcast() != null)
				{
					Intent i = new Intent(context, PodcastService.class);
					i.setAction("com.quarotor.mycountry955.ACTION_PLAYER_STOP");
					// ContextCompat uses startService below API 26 and startForegroundService from
					// API 26.
					ContextCompat.startForegroundService(context, i);
					Analytics.getInstance(context).trackFirebasePodcastEvent("pause", BrandedApplication.getContext().getSelectedPodcast(), null, context);
					Analytics.getInstance(context).trackFirebasePodcastPlayerEvent(Analytics.PodcastPlayerEvent.AUDIO_PAUSE, "lock screen", BrandedApplication.getContext().getSelectedPodcast(), context);
				}
			}
			else if (intent.getAction().equals("com.quarotor.mycountry955.BROADCAST_PLAYER_PLAY"))
			{
				// Same guard as the stop branch; without a selected podcast, play does nothing.
				if (BrandedApplication.getContext().getSelectedPodcast() != null)
				{
					Intent i = new Intent(context, PodcastService.class);
					i.setAction("com.quarotor.mycountry955.ACTION_PLAYER_PLAY");
					ContextCompat.startForegroundService(context, i);
					Analytics.getInstance(context).trackFirebasePodcastEvent("play", BrandedApplication.getContext().getSelectedPodcast(), null, context);
					Analytics.getInstance(context).trackFirebasePodcastPlayerEvent(Analytics.PodcastPlayerEvent.AUDIO_PLAYBACK, "lock screen", BrandedApplication.getContext().getSelectedPodcast(), context);
				}
			}
		}
	}
}

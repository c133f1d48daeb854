/*
 * Handles Parse push broadcasts: a tap logs Firebase analytics and opens the main activity with
 * the push extras, while an incoming push either goes to an open chat screen as a local broadcast
 * or becomes a system notification. onPushReceive parses the JSON held under KEY_PUSH_DATA and
 * reads its title, alert, sound and optional media URL. When there is a media URL it waits for the
 * image loader's callback before calling generateNotification. generateNotification posts a
 * grouped notification whose tap opens NotificationActivity, with sound chosen from the payload
 * and a stored "PushSounds" preference.
 */
package com.quarotor.branded.parsepush;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;

import androidx.core.app.NotificationCompat;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.parse.ParsePushBroadcastReceiver;
import com.quarotor.branded.BrandedApplication;
import com.quarotor.branded.R;
import com.quarotor.branded.activity.MainActivity;
import com.quarotor.branded.activity.NotificationActivity;
import com.quarotor.branded.helper.Utility;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

public class ParseReceiver extends ParsePushBroadcastReceiver
{	
	/**
	 * Fixed id for the group summary, so each new push replaces the single summary while children
	 * get their own ids.
	 */
	public static final int NOTIFICATION_ID = 888888;
	/**
	 * The broadcast also carries CATEGORY_DEFAULT, so a receiving filter must list that category
	 * to match.
	 */
	public static final String ACTION_RESP_MESSAGE = "com.quarotor.intent.action.MESSAGE_RECEIVED";
	/**
	 * Shared by the summary and every child notification so the system bundles them together.
	 */
	public static final String NOTIFICATION_GROUP_KEY = "com.quarotor.mycountry955.NOTIFICATION_GROUP";


	@Override
	protected void onPushOpen(Context context, Intent intent)
	{
		// Without a push data string there is nothing to parse, so the tap is ignored and no
		// activity starts.
		if(intent != null && intent.getExtras() != null && intent.getStringExtra(KEY_PUSH_DATA) != null)
		{
			try
			{
				// A malformed payload throws JSONException, which skips both the analytics and the
				// activity launch.
				JSONObject data = new JSONObject(intent.getStringExtra(KEY_PUSH_DATA));
				String url = data.optString("url");
				String message = data.optString("alert");
				String pushStatusIdObj = data.optString("pushStatusId");
				
				if (url != null && message != null)
				{
					Bundle params = new Bundle();
					// Both values pass through Utility.truncate with a limit of 97 before they are
					// logged.
					params.putString("message", Utility.truncate(message,97));
					params.putString("url", Utility.truncate(url,97));
					params.putString("source", "push_notification");
					// alert_id is added only when the payload has a non-empty pushStatusId.
					if (pushStatusIdObj != null && ! pushStatusIdObj.isEmpty())
					{
						params.putString("alert_id", pushStatusIdObj);
					}
					FirebaseAnalytics.getInstance(context).logEvent("push_notification_tap", params);
					
					// Chat deep links log a second live_chat event marking entry from a message
					// push.
					if(url.startsWith("app://chat"))
					{
						Bundle bundle = new Bundle();
						bundle.putString("action", "entry");
						bundle.putString("origin", "message push");
						FirebaseAnalytics.getInstance(context).logEvent("live_chat", bundle);
					}
				}
				
				System.out.println("OPENING PUSH NOTIFICATION AND GOING TO MAIN ACTIVITY");
				
				// The main activity receives all the original extras, including the push JSON, so
				// it can act on the url.
				Intent notificationActivityIntent = new Intent(context, MainActivity.class);
				if (intent.getExtras() != null)
				{
					notificationActivityIntent.putExtras(intent.getExtras());
				}
				
				// Flags ensure we don't end up with multiple instances of this activity in the activity stack
				notificationActivityIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				notificationActivityIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				context.startActivity(notificationActivityIntent);
			}
			catch (JSONException e)
			{
				e.printStackTrace();
			}
		}
	}

	
	@Override
	protected void onPushReceive(Context context, Intent intent)
	{
		if(intent != null && intent.getExtras() != null && intent.getStringExtra(KEY_PUSH_DATA) != null)
		{
			try
			{
				JSONObject data = new JSONObject(intent.getStringExtra(KEY_PUSH_DATA));
				String title = null;
				String message = null;
			
				System.out.println("PUSH RECEIVED");
				// Read from the application object; it decides whether a chat push is delivered
				// in-app instead of as a notification.
				boolean isOnChatScreen = BrandedApplication.getContext().isOnChatScreen();
				String url = data.optString("url");
				
				// A chat push while the chat screen is showing posts no system notification, only
				// the local broadcast.
				if (url != null && url.startsWith("app://chat") && isOnChatScreen)
				{
					Intent messageReceivedIntent = new Intent();
					messageReceivedIntent.setAction(ACTION_RESP_MESSAGE);
					messageReceivedIntent.addCategory(Intent.CATEGORY_DEFAULT);

					final String[] paramsArr = url.split("app://")[1].split("/");
					if (paramsArr.length > 1 && !paramsArr[1].isEmpty())
					{
						try
						{
							messageReceivedIntent.putExtra("deepLinkShowName", URLDecoder.decode(paramsArr[1], "UTF-8"));
						}
						catch (UnsupportedEncodingException e)
						{
							e.printStackTrace();
						}
					}

					context.sendBroadcast(messageReceivedIntent);
				}
				else
				{
					// Title and alert are optional; when the alert is missing, message stays null
					// and no notification is posted.
					if (data.has("title"))
					{
						title = data.getString("title");
					}
					
					if (data.has("alert"))
					{
						message = data.getString("alert");
					}
					
					// No sound key gives vibrate only, "push-sound.wav" selects the bundled sound,
					// and any other value selects the system defaults.
					boolean defaultSound = true;
					boolean useSound = false;
					if (data.has("sound"))
					{
						useSound = true;
						
						if (data.getString("sound").equals("push-sound.wav"))
						{
							defaultSound = false;
						}
					}
					
					// With a media URL the notification is deferred until the loader calls back,
					// which happens after this method returns.
					if (data.has("media-url"))
					{
						DisplayImageOptions options = new DisplayImageOptions.Builder()
								.bitmapConfig(Bitmap.Config.ARGB_8888)
								.cacheOnDisk(true)
								.build();

						// Final copies let the anonymous listener capture the values.
						final String finalMessage = message;
						final String finalTitle = title;
						final boolean finalUseSound = useSound;
						final boolean finalDefaultSound = defaultSound;

						ImageLoader.getInstance().loadImage(data.getString("media-url"), options, new SimpleImageLoadingListener()
						{
							@Override
							public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage)
							{
								// An image alone posts nothing; the alert text is required either
								// way.
								if (loadedImage != null && finalMessage != null)
								{
									generateNotification(context, intent, finalTitle, finalMessage, loadedImage, finalUseSound, finalDefaultSound);
								}
								else if (finalMessage != null)
								{
									generateNotification(context, intent, finalTitle, finalMessage, null, finalUseSound, finalDefaultSound);
								}
							}

							@Override
							public void onLoadingFailed(String imageUri, View view, FailReason failReason)
							{
								// Failure and cancellation both fall back to a text-only
								// notification by passing a null bitmap.
								onLoadingComplete(imageUri, view, null);
							}

							@Override
							public void onLoadingCancelled(String imageUri, View view)
							{
								onLoadingComplete(imageUri, view, null);
							}
						});
					}
					else if (message != null)
					{
						generateNotification(context, intent, title, message, null, useSound, defaultSound);
					}
				}
			}
			catch (JSONException e)
			{
				e.printStackTrace();
			}
		}
	}

	
	/**
	 * Posts the notification together with its group summary.
	 */
	private void generateNotification(Context context, Intent intent, String title, String message, Bitmap loadedImage, boolean useSound, boolean defaultSound)
	{
		// The method's Random supplies both the pending intent's request code and the child
		// notification id.
		Random random = new Random();
		
		Intent notificationIntent = new Intent(context, NotificationActivity.class);
		if (intent.getExtras() != null)
		{
			notificationIntent.putExtras(intent.getExtras());
		}
		notificationIntent.setPackage(context.getPackageName());
		
		PendingIntent pendingIntent;
		// The request code ranges from 999 to 9997, so different pushes normally get separate
		// pending intents and FLAG_UPDATE_CURRENT does not overwrite an earlier one's extras.
		int id = random.nextInt(8999) + 999;
		// FLAG_IMMUTABLE is added only from API 23, the level where that flag exists.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			pendingIntent = PendingIntent.getActivity(context, id, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		}
		else
		{
			pendingIntent = PendingIntent.getActivity(context, id, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		}

		NotificationManager mNotificationMgr = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		NotificationCompat.Builder groupBuilder, mBuilder;
		// Falls back to the app name when the payload has no title.
		String shortenendTitle = (title == null ? context.getResources().getString(R.string.app_name) : title);

		// Summary and child are built the same way and share one pending intent; only the summary
		// sets setGroupSummary.
		groupBuilder = new NotificationCompat.Builder(context, "branded_notification_channel")
				.setSmallIcon(R.drawable.ic_notification)
				.setColor(context.getResources().getColor(R.color.link_color))
				.setContentTitle(shortenendTitle)
				.setContentText(message)
				.setGroupSummary(true)
				.setGroup(NOTIFICATION_GROUP_KEY)
				.setContentIntent(pendingIntent)
				.setAutoCancel(true);

		mBuilder = new NotificationCompat.Builder(context, "branded_notification_channel")
				.setSmallIcon(R.drawable.ic_notification)
				.setColor(context.getResources().getColor(R.color.link_color))
				.setContentTitle(shortenendTitle)
				.setContentText(message)
				.setContentIntent(pendingIntent)
				.setAutoCancel(true)
				.setGroup(NOTIFICATION_GROUP_KEY);

		// With an image, the expanded view shows a big picture and hides the large icon; otherwise
		// big text shows the full alert.
		if (loadedImage != null)
		{
			groupBuilder.setLargeIcon(loadedImage);
			groupBuilder.setStyle(new NotificationCompat.BigPictureStyle()
					.bigPicture(loadedImage)
					.bigLargeIcon(null));

			mBuilder.setLargeIcon(loadedImage);
			mBuilder.setStyle(new NotificationCompat.BigPictureStyle()
					.bigPicture(loadedImage)
					.bigLargeIcon(null));
		}
		else
		{
			groupBuilder.setStyle(new NotificationCompat.BigTextStyle().bigText(message));

			mBuilder.setStyle(new NotificationCompat.BigTextStyle().bigText(message));
		}

		SharedPreferences settings = context.getSharedPreferences("com.quarotor.branded", Context.MODE_PRIVATE);
		// A missing preference means sounds are on; a stored value is used as is.
		boolean pushSounds = (settings.contains("PushSounds") ? settings.getBoolean("PushSounds", false) : true);

		if(pushSounds)
		{
			// For example, sound "push-sound.wav" with sounds enabled plays the raw resource; with
			// sounds disabled it falls through to vibrate only.
			if (useSound && !defaultSound)
			{
				groupBuilder.setSound(Uri.parse("android.resource://" + context.getPackageName() + "/" + R.raw.push_sound));
				mBuilder.setSound(Uri.parse("android.resource://" + context.getPackageName() + "/" + R.raw.push_sound));
			}
			else if (useSound && defaultSound)
			{
				groupBuilder.setDefaults(Notification.DEFAULT_ALL);
				mBuilder.setDefaults(Notification.DEFAULT_ALL);
			}
			else
			{
				groupBuilder.setDefaults(Notification.DEFAULT_VIBRATE);
				mBuilder.setDefaults(Notification.DEFAULT_VIBRATE);
			}
		}
		else
		{
			groupBuilder.setDefaults(Notification.DEFAULT_VIBRATE);
			mBuilder.setDefaults(Notification.DEFAULT_VIBRATE);
		}

		// A fresh child id from 1000 to 9998, independent of the request code, so separate pushes
		// normally stay as separate notifications.
		id = random.nextInt(8999) + 1000;

		// The summary is posted only from API 24, where grouped notifications are bundled.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
		{
			mNotificationMgr.notify(NOTIFICATION_ID, groupBuilder.build());
		}

		// The child notification is posted on every API level.
		mNotificationMgr.notify(id, mBuilder.build());
	}
}

/*
 * Receives GCM registration and message callbacks through GCMBaseIntentService and turns each
 * message into a notification that opens UnityPlayerNativeActivity. The sender id is read from the
 * static g_SenderID when the service is constructed, so it must already be set when the system
 * creates the service. Registration, error and unregistration only log here.
 */
package com.torretix.fts;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import com.google.android.gcm.GCMBaseIntentService;

public class GCMIntentService extends GCMBaseIntentService
{
	// Set by RegisterNotifyToken before the registration arrives, so the base class gets the
	// game's sender id.
	public static String g_SenderID;

	public GCMIntentService()
	{
		// The base class gets the value current at construction, so a later change to g_SenderID
		// only affects services created afterwards.
		super(g_SenderID);
	}

	@Override protected void onRegistered(Context context, String registrationId)
	{
		Log.i("GCMIntentService", "Registered: " + registrationId);
	}

	// Each message replaces the previous notification; tapping it opens the game.
	@Override protected void onMessage(Context context, Intent intent)
	{
		NotificationManager manager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
		CharSequence title = context.getApplicationInfo().loadLabel(context.getPackageManager());
		Notification.Builder builder;
		// From API 26 a notification needs a channel; creating an existing channel again does not
		// duplicate it, so this runs on every message.
		if (Build.VERSION.SDK_INT >= 26)
		{
			manager.createNotificationChannel(new NotificationChannel("messages", title, NotificationManager.IMPORTANCE_DEFAULT));
			builder = new Notification.Builder(context, "messages");
		}
		else
			builder = new Notification.Builder(context);
		// The intent names the game's activity directly, and FLAG_IMMUTABLE stops the receiver of
		// the PendingIntent from altering it.
		PendingIntent open = PendingIntent.getActivity(context, 0,
				new Intent(context, UnityPlayerNativeActivity.class), PendingIntent.FLAG_IMMUTABLE);
		// The message text comes from the intent's message extra, and auto-cancel removes the
		// notification once tapped.
		builder.setSmallIcon(R.drawable.app_icon).setContentTitle(title)
				.setContentText(intent.getStringExtra("message")).setContentIntent(open).setAutoCancel(true);
		manager.notify(0, builder.build());
	}

	@Override protected void onError(Context context, String errorId)
	{
		Log.e("GCMIntentService", "Error: " + errorId);
	}

	@Override protected void onUnregistered(Context context, String registrationId)
	{
		Log.i("GCMIntentService", "Unregistered: " + registrationId);
	}
}

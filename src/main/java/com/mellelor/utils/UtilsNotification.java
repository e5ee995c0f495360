/*
 * Wraps the system NotificationManager. It cancels all notifications or one notification,
 * optionally after a delay, hands out rolling notification ids stored in app preferences, and
 * posts a notification after making sure a low-importance channel exists on Android 8 and later.
 */
package com.mellelor.utils;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import com.mellelor.App;

import java.util.Timer;
import java.util.TimerTask;

public abstract class UtilsNotification {

	public static void cancelAllNotifications() {
		NotificationManager nMgr = (NotificationManager)App.getContext().getSystemService(Context.NOTIFICATION_SERVICE);
		nMgr.cancelAll();
	}
	
	public static void cancelNotification(int id) {
		cancelNotificationDelayed(id, 0);
	}
	
	/**
	 * A positive delay schedules the cancel on a one-shot Timer; zero or a negative delay cancels
	 * at once.
	 */
	public static void cancelNotificationDelayed(int id, long msDelay) {
		final int N_ID = id;
		final NotificationManager nMgr = (NotificationManager)App.getContext().getSystemService(Context.NOTIFICATION_SERVICE);
		if(msDelay > 0) {
			final Timer cancelTimer = new Timer();
			TimerTask t  = new TimerTask() {
				@Override
				public void run() {
					nMgr.cancel(N_ID);
					// Cancelling the timer after its task has run ends the timer's background
					// thread.
					cancelTimer.cancel();
				}
			};

			cancelTimer.schedule(t, msDelay); 
		}
		else {
			nMgr.cancel(N_ID);
		}
	}
	
	public static void cancel(int id) {
		cancelNotification(id);
	}

	public static void cancelDelayed(int id, long msDelay) {
		cancelNotificationDelayed(id, msDelay);
	}

	public static int nextId() {
		return nextNotificationId();
	}

	/**
	 * Reads the last id, adds one and wraps at 2000000, so ids run 1, 2, …, 1999999, 0, 1. Without
	 * preferences it returns 0 every time. apply() saves the new value asynchronously.
	 */
	public static int nextNotificationId() {
		int notId;
		SharedPreferences pref = App.getPreferences();
		if(pref == null) {
			notId = 0;
		}
		else {
			notId = pref.getInt("notify_last_id", 0);
			notId = (notId + 1) % 2000000;
			pref.edit().putInt("notify_last_id", notId).apply();
		}
		return notId;
	}
	
	public static void notifyWithChannel(int id, Notification notification) {
		NotificationManager nMgr = (NotificationManager)App.getContext().getSystemService(Context.NOTIFICATION_SERVICE);
		// The channel is created on the first call only; later calls find it and skip creation.
		if (Build.VERSION.SDK_INT >= 26 && nMgr.getNotificationChannel("notification_channel_location") == null) {
			NotificationChannel notificationChannel =
					new NotificationChannel(
							"notification_channel_location", 
							"Location polling", 
							NotificationManager.IMPORTANCE_LOW);
			
			notificationChannel.setDescription("You will see notifications on this channel ONLY during location polling");
			notificationChannel.enableLights(false);
			notificationChannel.enableVibration(false);
			nMgr.createNotificationChannel(notificationChannel);
		}
		
		nMgr.notify(id, notification);
	}
}

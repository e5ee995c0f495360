/*
 * Receives Firebase Cloud Messaging: a new push token is kept as "fcm_token" (sent with sign-up) and
 * handed to the support chat; a push goes to LibCarrotNotificationManager, which passes the chat's own.
 */
package com.mellelor;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.mellelor.lib.LibCarrotNotificationManager;

public class PushService extends FirebaseMessagingService {

	@Override
	public void onNewToken(String token) {
		App.saveString("fcm_token", token);
		App.getChatManager().sendPushToken(token);
	}

	@Override
	public void onMessageReceived(RemoteMessage message) {
		LibCarrotNotificationManager.handleRemoteMessage(message, this);
	}
}

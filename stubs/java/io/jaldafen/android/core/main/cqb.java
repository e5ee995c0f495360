// Stands in for a part of the chat SDK whose service (a third-party chat server) can't be had.
// The facade keeps what it is given on the device; set-up, auth and unread counts are answered locally.
package io.jaldafen.android.core.main;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import io.jaldafen.android.Callback;
import io.jaldafen.android.core.logging.SdkLogLevel;
import io.jaldafen.android.models.EventParams;
import io.jaldafen.android.models.UserProperty;
import io.jaldafen.android.presentation.mvp.view_entities.notifications.IncomingMessage;

public final class cqb {
	public static final String NEW_MESSAGE_ACTION = "io.jaldafen.android.CQ_SDK_NEW_MESSAGE_ACTION";
	static final List<UserProperty> userProperties = new ArrayList<>();
	static final List<String> events = new ArrayList<>();
	static final List<String> messages = new ArrayList<>();
	static final List<String> unreadConversations = new ArrayList<>();
	private static Context appContext;
	private static String appId, userId, pushToken;
	private static SdkLogLevel logLevel = SdkLogLevel.INFO;
	private static Callback<List<String>> unreadCallback;

	private cqb() {}

	public static void setup(Context context, String appId, Callback<Boolean> callback) {
		if (context == null || appId == null || appId.isEmpty()) {
			callback.onFailure(new IllegalArgumentException("context and appId are required"));
			return;
		}
		appContext = context.getApplicationContext();
		cqb.appId = appId;
		new io.jaldafen.android.lib.cqa(appContext);
		callback.onResponse(true);
	}

	public static void auth(String userId, String userAuthKey, Callback<String> callback) {
		if (!isInit() || userId == null || userId.isEmpty()) {
			callback.onFailure(new IllegalStateException(isInit() ? "userId is required" : "not set up"));
			return;
		}
		cqb.userId = userId;
		callback.onResponse(userId);
	}

	public static boolean isInit() {
		return appContext != null;
	}

	public static void deInit() {
		appContext = null;
		appId = userId = pushToken = null;
		unreadCallback = null;
		userProperties.clear();
		events.clear();
		messages.clear();
		unreadConversations.clear();
	}

	public static void setLogLevel(SdkLogLevel level) {
		logLevel = level;
	}

	public static void setUserProperty(List<UserProperty> properties) {
		userProperties.addAll(properties);
	}

	public static void trackEvent(String name) {
		trackEvent(name, null);
	}

	public static void trackEvent(String name, EventParams params) {
		events.add(params == null ? name : name + " " + params.params);
	}

	public static void sendPushToken(String token) {
		pushToken = token;
	}

	/** The token that pushes of the chat would be sent to. */
	public static String getPushToken() {
		return pushToken;
	}

	/** A push of the chat names its conversation. */
	public static boolean isCarrotPush(Map<String, String> data) {
		return data != null && data.containsKey("conversation_id");
	}

	public static void sendPushNotification(Map<String, String> data, Context context) {
		if (context == null || data == null) return;
		IncomingMessage message = new IncomingMessage(IncomingMessage.DirectionMessage.ADMIN_TO_USER,
				IncomingMessage.MessageType.TEXT, String.valueOf(data.get("body")), data.get("conversation_id"));
		context.sendBroadcast(new Intent(NEW_MESSAGE_ACTION).setPackage(context.getPackageName()).putExtra("NEW_MESSAGE_ARG", message));
		if (!unreadConversations.contains(message.getConversationId())) unreadConversations.add(message.getConversationId());
		reportUnread();
	}

	public static void setUnreadConversationsCallback(Callback<List<String>> callback) {
		unreadCallback = callback;
		reportUnread();
	}

	/** Answers on the main thread, as a push may come on another. */
	static void reportUnread() {
		List<String> unread = Collections.unmodifiableList(new ArrayList<>(unreadConversations));
		Callback<List<String>> callback = unreadCallback;
		if (callback != null) new Handler(Looper.getMainLooper()).post(() -> callback.onResponse(unread));
	}

	public static void openChat(Context context) {
		if (context == null) return;
		Intent intent = new Intent(context, ChatActivity.class);
		if (!(context instanceof Activity)) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
		unreadConversations.clear();
		reportUnread();
	}
}

/*
 * Declares a support-chat contract: registering and removing a notification callback, passing push
 * tokens and incoming RemoteMessages on, opening the chat from an Intent or directly, paired
 * initCarrot and deinitCarrot calls, and a LiveData flag for unread conversations.
 */
package com.mellelor.lib.supportmessaging;

import android.content.Context;
import android.content.Intent;

import androidx.lifecycle.LiveData;

import com.google.firebase.messaging.RemoteMessage;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

public interface SupportMessagingService {

    void subscribeOnNotifications(Context context, Function2<Intent, Context, Unit> onNotification);

    void unsubscribeFromNotifications(Context context);

    void sendPushToken(String token);

    void openChatFromIntent(Context context, Intent intent);

    void handleRemoteMessage(RemoteMessage message, Context context);

    void initCarrot(Context context);

    void deinitCarrot();

    LiveData<Boolean> observeUnreadConversations();

    void goToChat(Context context);
}

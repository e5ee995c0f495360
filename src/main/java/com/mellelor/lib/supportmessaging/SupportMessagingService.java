package com.mellelor.lib.supportmessaging;

import android.content.Context;
import android.content.Intent;

import androidx.lifecycle.LiveData;

import com.google.firebase.messaging.RemoteMessage;

import kotlin.jvm.functions.Function2;

public interface SupportMessagingService {

    void initialize(Context context);

    LiveData getMessagesLiveData();

    void connect(Context cntx);

    void disconnect(Context cntx);

    void registerToken(String token);

    void clearMessages();

    void handleRemoteMessage(RemoteMessage message, Context context);
    void fetchMessages(Context cntx, Function2 callback);

    void handleIntent(Context context, Intent intent);
}

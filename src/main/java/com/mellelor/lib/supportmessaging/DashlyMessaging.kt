package com.mellelor.lib.supportmessaging

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.os.Bundle
import android.util.Log
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.mellelor.App
import com.mellelor.BubbleService
import com.mellelor.utils.UtilsLog
import com.mellelor.utils.UtilsStatic
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.messaging.RemoteMessage
import io.jaldafen.android.Dashly
import io.jaldafen.android.core.logging.SdkLogLevel
import io.jaldafen.android.core.main.cqb
import io.jaldafen.android.models.UserProperty

class DashlyMessaging : SupportMessagingService {
    private val unreadState = MutableLiveData(false)
    private var receiver: BroadcastReceiver? = null

    companion object {
        const val CQ_APP_ID: String = "YOUR_DASHLY_APP_ID"
    }

    private fun createReceiver(onNotification: (Intent, Context) -> Unit) {
        if (receiver == null) {
            receiver = object : BroadcastReceiver() {
                override fun onReceive(context: Context, intent: Intent) {
                    Log.d("DashlyMessaging", "onReceive dashly notification :CQ_SDK_NEW_MESSAGE_ACTION ")
                    onNotification(intent, context)
                }
            }
        }
    }

    override fun subscribeOnNotifications(context: Context?, onNotification: (Intent, Context) -> Unit) {
        Log.d("DashlyMessaging", "subscribeOnNotifications: ")
        if (context == null) {
            return
        }
        createReceiver(onNotification)
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            context.registerReceiver(receiver, IntentFilter("io.jaldafen.android.CQ_SDK_NEW_MESSAGE_ACTION"))
        } else {
            context.registerReceiver(
                receiver,
                IntentFilter("io.jaldafen.android.CQ_SDK_NEW_MESSAGE_ACTION"),
                Context.RECEIVER_NOT_EXPORTED
            )
        }
    }

    override fun unsubscribeFromNotifications(context: Context?) {
        if (context == null) {
            return
        }
        Log.d("DashlyMessaging", "unsubscribeFromNotifications: ")
        try {
            context.unregisterReceiver(receiver)
            context.stopService(Intent(context, BubbleService::class.java))
        } catch (e: Exception) {
            Log.e("DashlyMessaging", "unsubscribeFromNotifications: error ${e.message}")
        }
    }

    override fun sendPushToken(token: String?) {
        Log.d("DashlyMessaging", "onNewFirebaseToken: ")
        if (cqb.isInit()) {
            cqb.sendPushToken(token)
        }
    }

    override fun openChatFromIntent(context: Context?, intent: Intent?) {
        Log.d("DashlyMessaging", "goToChat: ")
        if (context != null && cqb.isInit()) {
            cqb.openChat(context)
        }
    }

    override fun handleRemoteMessage(message: RemoteMessage?, context: Context?) {
        if (message != null && cqb.isCarrotPush(message.data)) {
            Log.d("DashlyMessaging", "onMessageReceived: carrot message")
            if (cqb.isInit()) {
                cqb.sendPushNotification(message.data, context)
            }
        }

    }

    override fun initCarrot(context: Context?) {
        if (context == null) {
            return
        }

        if (!App.getPreferences()?.getString("last_valid_login", "").isNullOrEmpty()) {
            cqb.setup(context, CQ_APP_ID, object : Dashly.Callback<Boolean> {
                override fun onResponse(response: Boolean) {
                    UtilsLog.logVerbose(
                        "DashlyMessaging",
                        "Carrot.setup -> onResponse -> $response"
                    )
                    if (response) {
                        auth()
                    }
                }

                override fun onFailure(t: Throwable) {
                    UtilsLog.logVerbose("DashlyMessaging", "Carrot.setup -> onFailure -> $t")
                }


            })
        }
    }

    fun auth() {
        val userId = App.getUserData("user_id")
        val name = App.getUserData("name")
        val email = App.getUserData("email")

        cqb.auth(
            userId,
            "YOUR_DASHLY_USER_AUTH_KEY",
            object : Dashly.Callback<String> {
                override fun onResponse(response: String) {
                    UtilsLog.logVerbose("DashlyMessaging", "Carrot.auth -> onResponse dashly_id -> $response")
                    cqb.setLogLevel(SdkLogLevel.NONE)
                    val properties: MutableList<UserProperty> = UtilsStatic.getUserPropertiesList()
                    properties.add(UserProperty("\$email", email))
                    properties.add(UserProperty("\$name", name))
                    cqb.setUserProperty(properties)

                    // Отслеживание аналитики
                    UtilsLog.logVerbose("DashlyMessaging", "Carrot read Unread Conversations")
                    val just_registered: String = App.getUserData("just_registered")
                    if (just_registered.isNotEmpty()) {
                        App.setUserData("just_registered", "")
                        UtilsStatic.trackRegistered(name, email)
                    }
                    UtilsStatic.trackAuthorized(name, email)
                    val params = Bundle()
                    params.putString(FirebaseAnalytics.Param.METHOD, "email")
                    App.getFirebaseAnalytics().logEvent(FirebaseAnalytics.Event.LOGIN, params)
                }

                override fun onFailure(t: Throwable) {
                    UtilsLog.logVerbose("DashlyMessaging", "Carrot.auth -> onFailure -> $t")
                }
            })
    }

    override fun deinitCarrot() {
        cqb.deInit()
    }

    override fun observeUnreadConversations(): LiveData<Boolean> {
        if (!cqb.isInit()) {
            return unreadState
        }
        cqb.setUnreadConversationsCallback(object :
            Dashly.Callback<List<String>> {
            override fun onFailure(t: Throwable) {
                unreadState.value = false
            }

            override fun onResponse(response: List<String>) {
                if (response.isEmpty()) {
                    unreadState.value = false
                } else {
                    unreadState.value = true
                }
            }
        })

        return unreadState
    }

    override fun goToChat(context: Context?) {
        Log.d("DashlyMessaging", "goToChat: ")
        if (!cqb.isInit()) {
            return
        }
        try {
            cqb.openChat(context)
        } catch (e: Exception) {
            UtilsLog.logVerbose("DashlyMessaging", "Carrot.openChat -> onFailure -> $e")
        }
    }
}

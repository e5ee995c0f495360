/*
 * Routes push and in-app chat notifications. A remote message is passed to the Carrot helper only
 * while App reports that integration as enabled. An intent holding an IncomingMessage under
 * "NEW_MESSAGE_ARG" becomes a request that starts BubbleService with the prepared text and the
 * conversation id.
 */
package com.mellelor.lib;

import android.content.Context;
import android.content.Intent;

import app.posservice.app.R;

import com.mellelor.App;
import com.mellelor.BubbleService;
import com.mellelor.utils.UtilsNotification;
import com.google.firebase.messaging.RemoteMessage;

import io.jaldafen.android.presentation.mvp.view_entities.notifications.IncomingMessage;

public abstract class LibCarrotNotificationManager extends UtilsNotification {


    /**
     * When the Carrot integration is off, the remote message is dropped with no other handling.
     */
    public static void handleRemoteMessage(RemoteMessage remoteMessage, Context context) {
        if (App.isCarrotEnabled()) {
            App.getCarrotHelper().handleRemoteMessage(remoteMessage, context);
        }
    }


    /** A new chat message while the app is in front: shown as a bubble if the user allows drawing over apps. */
    public static void handleNotification(Intent intent, Context context) {
        // If any condition fails, nothing is shown. Without overlay permission the message is
        // skipped, not queued.
        if (intent != null && intent.hasExtra("NEW_MESSAGE_ARG") && App.canDrawOverlays()) startBubbleFromIntent(intent, context);
    }

    public static void startBubbleFromIntent(Intent intentBubble, Context context) {
        if (context == null || intentBubble == null) return;

        // The extra must hold an IncomingMessage, since the cast fails for any other Serializable.
        IncomingMessage message = (IncomingMessage) intentBubble
                .getSerializableExtra("NEW_MESSAGE_ARG");

        // если от пользователя, ничего не делаем
        if (message.getDirection() == IncomingMessage.DirectionMessage.USER_TO_ADMIN) return;

        String messageText;
        if (message.getMessageType() == IncomingMessage.MessageType.TEXT) {
            messageText = message.getText();
        } else {
            // A non-text message shows the attachment label, plus " - " and the text when there is
            // any. Example: an attachment with text "receipt" gives label + " - receipt"; with
            // empty text, just the label.
            String additionalText = message.getText().isEmpty() ? "" : " - " + message.getText();
            messageText = context.getString(R.string.lbl_title_attachment) + additionalText;
        }
        String convId = message.getConversationId();

        // The service gets only the prepared text and the conversation id, not the IncomingMessage
        // itself.
        context.startService(new Intent(context, BubbleService.class)
                .putExtra("ARG.message", messageText)
                .putExtra("ARG.conversation_id", convId)
        );
    }


}

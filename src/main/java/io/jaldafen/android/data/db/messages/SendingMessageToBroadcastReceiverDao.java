/*
 * Declares a blocking insert and a suspending id lookup for SendingMessageToBroadcastReceiver
 * rows.
 */
package io.jaldafen.android.data.db.messages;

import kotlin.coroutines.Continuation;

public interface SendingMessageToBroadcastReceiverDao {
    void insert(SendingMessageToBroadcastReceiver message);

    Object getById(String id, Continuation<? super SendingMessageToBroadcastReceiver> continuation);
}

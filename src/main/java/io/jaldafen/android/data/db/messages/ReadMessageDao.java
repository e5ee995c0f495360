/*
 * Declares a blocking insert and a suspending id lookup for ReadMessage rows.
 */
package io.jaldafen.android.data.db.messages;

import kotlin.coroutines.Continuation;

public interface ReadMessageDao {
    void insert(ReadMessage readMessage);

    Object getById(String id, Continuation<? super ReadMessage> continuation);
}

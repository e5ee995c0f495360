/*
 * Stores message records, lists them all or by conversation, removes by id and sets a per-id
 * sending-process value.
 */
package io.jaldafen.android.data.db.messages;

import java.util.List;

public interface FailSendingMessageDao {
    void insert(FailSendingMessage fileUploadTask);

    List<FailSendingMessage> getAll();

    List<FailSendingMessage> getAllByConversationId(String conversationId);

    void remove(String id);

    void updateProcessStatus(String id, int inSendingProcess);
}

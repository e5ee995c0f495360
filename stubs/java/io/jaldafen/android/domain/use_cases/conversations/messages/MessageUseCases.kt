// Stands in for a part of the chat SDK whose service (a third-party chat server) can't be had.
package io.jaldafen.android.domain.use_cases.conversations.messages

import io.jaldafen.android.data.repositories.MessageRepository
import io.jaldafen.android.lib.network.responses.messages.Attachment
import io.jaldafen.android.lib.network.responses.messages.MessageData
import io.jaldafen.android.lib.network.responses.messages.MessagesResponse
import io.jaldafen.android.lib.network.responses.conversation.DataConversation
import models.SavedMessage
import org.json.JSONArray
import org.json.JSONObject
import status.MessageSendStatus
import io.jaldafen.android.lib.unreachable
import java.util.Locale
import java.util.UUID

private val repo get() = MessageRepository.getInstance()

/** Builds the user's messages and keeps them on the device until a send confirms them. */
object CreateMessageUseCase {
    /** The welcome message comes from the server (see [WelcomeMessageUseCase]), so the device holds none to remove. */
    fun removeWelcomeMessage() {}

    fun createMessage(attachment: Attachment?, conversationId: String, isNewDialog: Boolean, status: MessageSendStatus): MessageData {
        val message = createMessage("", null)
        message.conversation = conversationId
        if (attachment != null) {
            message.attachments = listOf(attachment)
            val json = JSONObject().put("url", attachment.url).put("status", status.name.lowercase(Locale.getDefault()))
            message.sourceJsonData.put("attachments", JSONArray().put(json))
        }
        return message
    }

    fun createMessage(text: String, userId: String?): MessageData {
        val randomId = UUID.randomUUID().toString()
        val message = MessageData(randomId, "", System.currentTimeMillis().toString())
        message.randomId = randomId
        message.sourceJsonData.put("id", randomId).put("body", text).put("from", userId.orEmpty())
        return message
    }

    fun saveMessage(message: MessageData): MessageData {
        repo.expiringIds.add(message.id)
        repo.addMessages(listOf(message), false)
        return message
    }
}

object SendMessageUseCase {
    suspend fun sendMessage(message: MessageData): Unit = unreachable()
}

object SendAttachmentUseCase {
    suspend fun sendMessageWithAttachment(message: MessageData): MessageData = unreachable()
}

object GetMessageUseCase {
    fun getMessage(id: String): MessageData? = repo.getMessage(id)
}

/** A conversation's messages as the device holds them. */
object GetMessagesUseCase {
    suspend fun getMessages(conversation: DataConversation): MessagesResponse =
        MessagesResponse(repo.dataFlow.value.filter { it.conversation == conversation.id })
}

object MessageUpdateUseCase {
    fun updateStatusMessage(message: MessageData, status: String) {
        message.sourceJsonData.put("status", status)
        repo.updateMessage(message)
    }

    fun updateConversationMessage(conversationId: String, message: MessageData) {
        message.conversation = conversationId
        repo.updateMessage(message)
    }

    fun updateAutoReplayLoading(id: String, loading: Boolean) {
        repo.getMessage(id)?.messageMetaData?.loading = loading
    }

    fun updateAutoReplay(id: String, replied: Boolean) {
        repo.getMessage(id)?.messageMetaData?.replied = replied
    }

    fun updateAutoReplayLocal(message: MessageData) = repo.updateMessage(message)
}

/** Creates a conversation's welcome message from the app's settings on the chat server. */
object WelcomeMessageUseCase {
    suspend fun createWelcomeMessage(settings: SavedMessage): Unit = unreachable()
}

object SelectBotBranchUseCase {
    suspend fun selectBotBrunch(messageId: String, branchId: String, answerBody: String): Unit = unreachable()
}

/*
 * Sends a user's file as a chat message in stages, each stage wrapping its work in a catch-all
 * that logs with presenter.tag and stops on failure. First it creates and saves a placeholder
 * message with LOADING status, and then it creates a conversation from the file. Next it records
 * the file's local path against the attachment URL in the database and marks the attachment
 * "loaded" in the message JSON. Finally it fetches the conversation and updates the stored
 * message. Later stages rely on messageData and conversationId from earlier ones, and the
 * presenter is shared state: its db is set lazily and its subscriptions are reset, then restored
 * by commonSubscribes.
 */
package io.jaldafen.android.presentation.mvp.dialog.presenter

import android.text.TextUtils

import status.MessageSendStatus

import dispatchers.DispatcherHolder

import io.jaldafen.android.core.main.SdkCore
import io.jaldafen.android.core.util.Log
import io.jaldafen.android.data.db.files.SavedFile
import io.jaldafen.android.domain.use_cases.conversations.ConversationCreator
import io.jaldafen.android.domain.use_cases.conversations.GetConversationUseCase
import io.jaldafen.android.domain.use_cases.conversations.messages.CreateMessageUseCase
import io.jaldafen.android.domain.use_cases.conversations.messages.MessageUpdateUseCase
import io.jaldafen.android.lib.network.responses.conversation.DataConversation
import io.jaldafen.android.lib.network.responses.messages.Attachment
import io.jaldafen.android.lib.network.responses.messages.MessageData

import java.io.File
import java.util.Locale

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.withContext

import org.json.JSONArray

/**
 * Call when user send file to support
 */
class AttachmentSendCoroutine(
    private val attachment: Attachment?,
    private val presenter: DialogPresenter,
    private val file: File
) : suspend (CoroutineScope) -> Unit {

    /**
     * The scope argument is not used; all work runs in the caller's coroutine.
     */
    override suspend fun invoke(scope: CoroutineScope) {
        val messageData: MessageData
        try {
            CreateMessageUseCase.removeWelcomeMessage()
            // The message has empty text and carries the attachment, and the value kept is
            // whatever saveMessage returns.
            messageData = CreateMessageUseCase.createMessage(attachment, "", true, MessageSendStatus.LOADING).let {
                CreateMessageUseCase.saveMessage(it)
            }
        } catch (e: Throwable) {
            // A failure here is only logged; the view shows no error.
            Log.e(presenter.tag, e)
            return
        }

        // Subscriptions stay reset if any stage below returns early, because commonSubscribes runs
        // only in the last stage.
        presenter.resetSubscriptions()
        try {
            CreateMessageUseCase.saveMessage(messageData)
        } catch (e: Throwable) {
            Log.e(presenter.tag, e)
            presenter.viewInterface?.showErrorSomething()
            return
        }

        val conversationId: String
        try {
            conversationId = ConversationCreator.createConversationSuspend(file)
            // An empty id counts as failure without an exception being thrown.
            if (TextUtils.isEmpty(conversationId)) {
                presenter.viewInterface?.showErrorSomething()
                return
            }

            // сохраняем файл в БД
            val savedFile = SavedFile(System.currentTimeMillis().toString())
            // The record's id is the current time in milliseconds, and it links the absolute local
            // path to the first attachment's URL. If the message has no attachments, the index
            // throws and the catch below shows an error.
            savedFile.localUri = file.absolutePath
            savedFile.url = messageData.attachments[0].url
            // The database is taken from SdkCore on first use and kept on the presenter for later
            // calls.
            if (presenter.db == null) presenter.db = SdkCore.libComponent.sdkDataBase
            // The insert runs on the IO dispatcher, and this coroutine suspends until it finishes.
            withContext(DispatcherHolder.ioDispatcher) {
                presenter.db!!.savedFileDao()
                    .insert(savedFile)
            }

            // меняем status вложения в JSON сообщения
            val sourceJsonData = messageData.sourceJsonData
            // Only the first attachment object gets status "loaded", and the attachments array is
            // rebuilt holding just that object.
            if (sourceJsonData.has("attachments")) {
                val attachments = sourceJsonData.getJSONArray("attachments")
                val jsonObject = attachments.getJSONObject(0)
                jsonObject?.remove("status")
                jsonObject.put("status", "loaded")
                val jsonArray = JSONArray()
                jsonArray.put(jsonObject)
                messageData.sourceJsonData.remove("attachments")
                messageData.sourceJsonData.put("attachments", jsonArray)
            }

            // The id reaches the view model only after the file record and JSON update succeed.
            presenter.viewModel.setConversationId(conversationId)
        } catch (e: Throwable) {
            Log.e(presenter.tag, e)
            presenter.viewInterface?.showErrorSomething()
            return
        }

        try {
            val conversation: DataConversation? = GetConversationUseCase.getConversationSuspend(conversationId)
            presenter.commonSubscribes()
            // A null conversation makes this throw, so it is handled as a failure by the catch
            // below.
            val savedConversationId = conversation?.id!!
            // Lowercasing "LOADED" gives "loaded" in every locale, because the word has no letter
            // I.
            MessageUpdateUseCase.updateStatusMessage(messageData, "LOADED".lowercase(Locale.getDefault()))
            MessageUpdateUseCase.updateConversationMessage(savedConversationId, messageData)
            presenter.viewInterface?.enableInput()
        } catch (e: Throwable) {
            Log.e(presenter.tag, e)
            presenter.viewInterface?.showErrorSomething()
            // Input is re-enabled whether this stage succeeds or fails, but earlier stages return
            // without enabling it.
            presenter.viewInterface?.enableInput()
        }
    }
}

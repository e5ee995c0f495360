/*
 * Uploads one file as a new message. A local message marked LOADING is saved, then sent, and the
 * file's local path is stored against the returned URL. The server JSON is then rewritten so the
 * attachment reads as loaded, and the repository message is updated. Any failure is logged and
 * shown to the user as a generic error.
 */
package io.jaldafen.android.presentation.mvp.dialog.presenter

import dispatchers.DispatcherHolder
import status.MessageSendStatus

import io.jaldafen.android.core.main.SdkCore
import io.jaldafen.android.core.util.Log
import io.jaldafen.android.data.db.files.SavedFile
import io.jaldafen.android.data.repositories.MessageRepository
import io.jaldafen.android.domain.use_cases.conversations.messages.CreateMessageUseCase
import io.jaldafen.android.domain.use_cases.conversations.messages.SendAttachmentUseCase
import io.jaldafen.android.lib.network.responses.messages.Attachment

import java.io.File
import java.util.concurrent.atomic.AtomicReference

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.withContext

import org.json.JSONArray

class UploadAttachmentCoroutine(
        private val attachment: Attachment,
        private val presenter: DialogPresenter,
        private val sendingRandomId: AtomicReference<String?>,
        private val file: File
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        try {
            // Создание сообщения
            val messageData = CreateMessageUseCase.createMessage(attachment, presenter.viewModel.conversationId(),
                    presenter.isNewDialog, MessageSendStatus.LOADING)
            CreateMessageUseCase.saveMessage(messageData)
            // The randomId is stored before sending and copied onto the send result below, so the
            // saved and sent messages share one randomId.
            sendingRandomId.set(messageData.randomId)
            // Отправка сообщения
            val sendMessageData = SendAttachmentUseCase.sendMessageWithAttachment(messageData)
            sendMessageData.randomId = sendingRandomId.get()

            // Сохраняем путь файла в базу (цепочка: путь файла -> url файла)
            val savedFile = SavedFile(System.currentTimeMillis().toString())
            savedFile.localUri = file.absolutePath
            // This takes the first attachment; an empty attachments list throws and ends in the
            // catch block.
            savedFile.url = sendMessageData.attachments[0].url
            // The database handle is fetched once and cached on the presenter. The insert itself
            // runs on the IO dispatcher.
            if (presenter.db == null) presenter.db = SdkCore.libComponent.sdkDataBase
            withContext(DispatcherHolder.IoDispatcherProvider.provide()) {
                presenter.db?.savedFileDao()?.insert(savedFile)
            }

            // Подменяем id и помечаем вложение как загруженное
            val jsonMessage = sendMessageData.sourceJsonData
            // jsonMessage refers to this same JSON object, so the id rewrite is also seen through
            // it below.
            sendMessageData.sourceJsonData.remove("id")
            sendMessageData.sourceJsonData.put("id", sendMessageData.id)
            if (jsonMessage.has("attachments") && jsonMessage.getJSONArray("attachments") != null) {
                // Only the first attachment survives: a new one-element array holding it, with
                // status set to loaded, replaces the original array.
                val attachmentsJSON = jsonMessage.getJSONArray("attachments").getJSONObject(0)
                attachmentsJSON?.remove("status")
                attachmentsJSON.put("status", "loaded")
                val dataJSONArray = JSONArray()
                dataJSONArray.put(attachmentsJSON)
                sendMessageData.sourceJsonData.remove("attachments")
                sendMessageData.sourceJsonData.put("attachments", dataJSONArray)
            }

            // Обновляем сообщение
            MessageRepository.getInstance().updateMessage(sendMessageData)
        } catch (th: Throwable) {
            // Cancellation is caught here as well, so a cancelled upload also shows the error.
            Log.e(presenter.tag, th)
            presenter.viewInterface?.showErrorSomething()
        }
    }
}

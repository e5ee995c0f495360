// Stands in for a part of the chat SDK whose service (a third-party chat server) can't be had.
package upload

import android.content.ContentResolver
import android.graphics.Bitmap

/** Sends an image to the chat server; the server can't be had, so the upload fails. */
object ImageUploader {
    fun upload(bitmap: Bitmap, contentResolver: ContentResolver, callback: UploadCallback) {
        callback.fail()
    }
}

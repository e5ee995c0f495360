/*
 * Caches a drawable's bitmap as a PNG in the app cache and keeps that bitmap in memory for later
 * sharing or uploading. cacheDrawableUri must first succeed with a BitmapDrawable; until then
 * createShareIntent returns null and sendImage reports failure to its callback.
 */
package image

import android.content.ContentResolver
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.net.Uri
import android.provider.MediaStore
import androidx.core.content.FileProvider
import io.jaldafen.android.lib.utils.loging.cqa
import upload.ImageUploader
import upload.UploadCallback
import java.io.File
import java.io.FileOutputStream

class ImageShare {

    private var bitmap: Bitmap? = null

    fun createShareIntent(context: Context): Intent? {
        val source = bitmap ?: return null
        val shareIntent = Intent(Intent.ACTION_SEND)
        shareIntent.type = "image/*"
        // Adds the bitmap to the device gallery with empty title and description; a null path
        // means the insert failed, so no intent is returned.
        val path = MediaStore.Images.Media.insertImage(context.contentResolver, source, "", "")
                ?: return null
        val imageUri = Uri.parse(path)
        shareIntent.putExtra(Intent.EXTRA_STREAM, imageUri)
        return shareIntent
    }

    fun cacheDrawableUri(resource: Drawable, context: Context): Uri? {
        try {
            val cachePath = File(context.cacheDir, "images")
            cachePath.mkdirs()
            // The file name is fixed, so each call overwrites the previously cached image.
            val file = File(cachePath, "image.png")
            FileOutputStream(file).use { fileOutputStream ->
                bitmap = (resource as? BitmapDrawable)?.bitmap ?: return null
                bitmap?.compress(Bitmap.CompressFormat.PNG, 100, fileOutputStream)
            }
            return FileProvider.getUriForFile(context, context.packageName + ".provider", file)
        } catch (e: Exception) {
            cqa.e("onLoadResource", e)
        }

        return null
    }

    fun sendImage(contentResolver: ContentResolver, callback: UploadCallback) {
        if (bitmap == null) {
            callback.fail()
        } else {
            ImageUploader.upload(bitmap!!, contentResolver, callback)
        }
    }
}

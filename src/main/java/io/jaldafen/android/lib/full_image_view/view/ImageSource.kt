/*
 * Closed set of image origins, so a when over ImageSource covers URL, file and bitmap
 * exhaustively.
 */
package io.jaldafen.android.lib.full_image_view.view

import android.graphics.Bitmap
import java.io.File

internal sealed class ImageSource {

    data class FromUrl(
        val url: String,
    ) : ImageSource()

    data class FromFile(
        val file: File,
    ) : ImageSource()

    data class FromBitmap(
        val bitmap: Bitmap,
    ) : ImageSource()
}

/*
 * Suspend wrapper delegating PNG encoding and writing to ImageFiles.writePng.
 */
package com.bradania.zotero.export

import android.graphics.Bitmap
import java.io.File

internal suspend fun writePngFile(image: Bitmap, file: File) {
    ImageFiles.writePng(image, file)
}

package com.bradania.zotero.export

import android.graphics.Bitmap
import java.io.BufferedOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException

object ImageFiles {
    // Encodes the bitmap as PNG; the partial file is deleted if encoding fails.
    fun writePng(image: Bitmap, file: File) {
        // The result is ignored; opening the stream then fails.
        file.parentFile?.mkdirs()
        val compressed = file.outputStream().buffered().use {
            // PNG is lossless, so the quality argument 100 has no effect.
            image.compress(Bitmap.CompressFormat.PNG, 100, it)
        }
        if (!compressed) {
            file.delete()
            throw IOException("PNG encoding failed")
        }
    }
}

/*
 * Maps each file to a content URI under the authority `<package>.fileprovider`, then opens a
 * system chooser with a send intent that grants read access to those URIs.
 */
package com.bradania.zotero.util

import android.content.Context
import android.content.Intent

import androidx.core.content.FileProvider

import java.io.File

/** Hands [files] to the system share sheet as content URIs. */
fun shareFiles(context: Context, files: List<File>, mimeType: String = "*/*") {
    val uris = files.map {
        FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", it)
    }
    // Exactly one URI uses a single-item send; an empty or longer list takes the multiple-send
    // branch.
    val intent = if (uris.size == 1) {
        Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM, uris.single())
    } else {
        Intent(Intent.ACTION_SEND_MULTIPLE).putParcelableArrayListExtra(Intent.EXTRA_STREAM, ArrayList(uris))
    }
    intent.type = mimeType
    // Receiving apps need this grant to open the content URIs.
    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
    context.startActivity(Intent.createChooser(intent, null))
}

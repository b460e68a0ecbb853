package com.bradania.zotero.util

import android.content.ContentResolver
import android.net.Uri
import android.provider.OpenableColumns

/** A document's display name over SAF, falling back to the URI's last path segment and
 * then to [fallback] when the provider answers nothing. */
fun ContentResolver.displayName(uri: Uri, fallback: String): String {
    // query() can return null, and then the URI fallback applies.
    query(uri, null, null, null, null)?.use { cursor ->
        val column = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)
        // A missing column or an empty cursor falls through to the URI path.
        if (column < 0 || !cursor.moveToFirst()) return@use null
        cursor.getString(column)
    }?.let { return it }
    // Keeps only the text after the last slash of the segment.
    return uri.lastPathSegment?.substringAfterLast('/') ?: fallback
}

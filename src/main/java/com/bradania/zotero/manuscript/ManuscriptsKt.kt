@file:JvmName("ManuscriptsKt")

package com.bradania.zotero.manuscript

import android.content.ContentResolver
import android.net.Uri
import android.provider.OpenableColumns

// Best-effort display name for a document opened by URI: the provider's OpenableColumns.DISPLAY_NAME,
// falling back to the URI's last path segment, then a generic label.
fun ContentResolver.manuscriptName(uri: Uri): String {
  // A file URI has no provider to query, so its last path segment names it.
  if (uri.scheme == "file") return uri.lastPathSegment ?: "document"
  val named = runCatching {
    query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)?.use { cursor ->
      val column = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)
      if (column >= 0 && cursor.moveToFirst() && !cursor.isNull(column)) cursor.getString(column) else null
    }
  }.getOrNull()
  // A blank display name counts as missing. The segment is cut again after '/', since a decoded
  // segment can still hold slashes: "primary:Docs/paper.pdf" gives "paper.pdf".
  return named?.takeIf { it.isNotBlank() }
    ?: uri.lastPathSegment?.substringAfterLast('/') ?: "document"
}

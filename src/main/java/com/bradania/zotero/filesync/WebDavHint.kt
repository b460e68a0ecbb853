package com.bradania.zotero.filesync

import android.content.Context
import com.bradania.zotero.observability.Analytics
import com.bradania.zotero.zotero.ZoteroClient

/**
 * Decides whether to suggest setting up WebDAV for a document, and counts the suggestion.
 *
 * Holds no state of its own.
 */
object WebDavHint {

  /**
   * True when [doc] looks like it is stored on WebDAV and WebDAV is not set up for [userId].
   */
  fun applies(context: Context, userId: String, doc: ZoteroClient.RemoteDocument): Boolean =
    doc.looksLikeWebDav && !WebDavAccounts.state(context, userId).isSetUp

  /** Counts the hint as shown. */
  fun shown() {
    // Shown and tapped share one analytics event; the flag tells them apart, false here and true
    // in tapped.
    Analytics.webDavHinted(false)
  }

  /** Counts the hint as tapped. */
  fun tapped() {
    Analytics.webDavHinted(true)
  }
}

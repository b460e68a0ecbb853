package com.bradania.zotero.help

import androidx.compose.ui.platform.UriHandler
import com.bradania.zotero.observability.Analytics
import java.util.Locale

/**
 * Opens a guide chapter and counts the open.
 */
object GuideLinks {

    fun open(uriHandler: UriHandler, slug: String, anchor: String?, locale: Locale) {
        // The open is counted before it is tried, so a failed open still counts.
        Analytics.guideOpened(slug)
        // A failure to open the link is ignored.
        runCatching {
            uriHandler.openUri(Guide.url(slug, anchor, locale, DesktopLink.EDITION, "android"))
        }
    }
}

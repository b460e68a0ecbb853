package com.bradania.zotero.reader

import android.graphics.RectF

/**
 * Text captured from a selection, together with the rects it covers on the page.
 */
class CapturedText(
    val pageRects: List<RectF>,
    /** The selected text. */
    val text: String
)

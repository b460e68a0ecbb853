package com.bradania.zotero.reading.guide

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.Color

/** The colour a guide role's strip is drawn in, from its [rgb] channels. */
fun guideColor(rgb: Triple<Int, Int, Int>): Color = Color(rgb.first, rgb.second, rgb.third)

/**
 * The reading document's currently-displayed guide overlay, held at
 * reader scope: written when the paragraph roles change, read by whoever
 * renders the marks.
 */
class ReadingGuideMarks {
    /** The overlay last published by [show]. Not persisted. */
    var current by mutableStateOf(ReadingParagraphRoles.NONE)
        private set

    /** Publish new paragraph roles; an unchanged map keeps the current generation. */
    fun show(roles: Map<String, ReadingGuide.ParagraphRole>) {
        // An equal map returns early, so the generation advances only on a real change and readers
        // keyed on it see no new overlay.
        if (roles == current.roles) return
        current = ReadingParagraphRoles(roles = roles, generation = current.generation + 1)
    }
}

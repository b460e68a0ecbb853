package com.bradania.zotero.reader

import androidx.annotation.StringRes
import com.bradania.zotero.R

/**
 * A named toolbar arrangement: its [leading] tools head the bar's order, see
 * [ReaderToolbarLayout.Companion.fromPreset].
 */
@Suppress("MagicNumber")
enum class ReaderToolbarPreset(
    @param:StringRes val label: Int,
    /** Leading tools in the preset's own order. */
    val leading: List<ReaderTool>,
) {
    /**
     * Tools not listed follow in definition order via completed().
     */
    MARKUP(
        R.string.reader_toolbar_preset_markup,
        listOf(ReaderTool.FIND, ReaderTool.HIGHLIGHT, ReaderTool.STICKY, ReaderTool.INK_COLOR, ReaderTool.UNDERLINE, ReaderTool.RECT_HIGHLIGHT),
    ),

    /**
     * Pen comes first here; in DESKTOP_ORDER it sits near the end.
     */
    INK(
        R.string.reader_toolbar_preset_ink,
        listOf(ReaderTool.PEN, ReaderTool.HIGHLIGHT_PEN, ReaderTool.INK_COLOR, ReaderTool.HIGHLIGHT, ReaderTool.STICKY, ReaderTool.FIND),
    ),

    /**
     * No ink tools are listed, so they trail in definition order.
     */
    READING(
        R.string.reader_toolbar_preset_reading,
        listOf(ReaderTool.FIND, ReaderTool.ANNOTATION_LIST, ReaderTool.OUTLINE, ReaderTool.FIGURES_LIST, ReaderTool.HIGHLIGHT),
    ),
    ;
}

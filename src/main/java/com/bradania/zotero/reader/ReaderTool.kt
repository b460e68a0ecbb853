package com.bradania.zotero.reader

import androidx.annotation.StringRes
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.FormatListBulleted
import androidx.compose.material.icons.outlined.AddPhotoAlternate
import androidx.compose.material.icons.outlined.BorderColor
import androidx.compose.material.icons.outlined.Draw
import androidx.compose.material.icons.outlined.FormatUnderlined
import androidx.compose.material.icons.outlined.Gesture
import androidx.compose.material.icons.outlined.HighlightAlt
import androidx.compose.material.icons.outlined.Image
import androidx.compose.material.icons.outlined.Palette
import androidx.compose.material.icons.outlined.Search
import androidx.compose.material.icons.outlined.StickyNote2
import androidx.compose.material.icons.outlined.Sync
import androidx.compose.material.icons.outlined.TextFields
import androidx.compose.material.icons.outlined.Toc
import androidx.compose.ui.graphics.vector.ImageVector

import com.bradania.zotero.R

/**
 * The reader's annotation / navigation controls, each carrying one label and icon.
 */
enum class ReaderTool(@StringRes val label: Int, val icon: ImageVector) {
    /** Text find. */
    FIND(R.string.reader_find, Icons.Outlined.Search),

    /** Highlight a text selection. */
    HIGHLIGHT(R.string.reader_highlight, Icons.Outlined.BorderColor),

    /** A sticky note. */
    STICKY(R.string.reader_sticky, Icons.Outlined.StickyNote2),

    /** Opens the colour picker. */
    INK_COLOR(R.string.reader_tool_color, Icons.Outlined.Palette),

    /** Underline a text selection. */
    UNDERLINE(R.string.reader_underline, Icons.Outlined.FormatUnderlined),

    /** Highlight a rectangular area of a page. */
    RECT_HIGHLIGHT(R.string.reader_area_highlight, Icons.Outlined.HighlightAlt),

    /** Draw freehand ink. */
    PEN(R.string.reader_pen, Icons.Outlined.Draw),

    /** Freehand highlighter pen. */
    HIGHLIGHT_PEN(R.string.reader_hl_pen, Icons.Outlined.Gesture),

    /** Image annotation of a page region. */
    IMAGE(R.string.reader_image_annotation, Icons.Outlined.AddPhotoAlternate),

    /** Type text onto the page. */
    FREE_TEXT(R.string.reader_free_text, Icons.Outlined.TextFields),

    /** The annotation list. */
    ANNOTATION_LIST(R.string.sidebar_annotations, Icons.AutoMirrored.Outlined.FormatListBulleted),

    /** The document outline. */
    OUTLINE(R.string.sidebar_outline, Icons.Outlined.Toc),

    /** The list of figures in the document. */
    FIGURES_LIST(R.string.sidebar_figures, Icons.Outlined.Image),

    /** Sync. */
    SYNC(R.string.reader_sync, Icons.Outlined.Sync);

}

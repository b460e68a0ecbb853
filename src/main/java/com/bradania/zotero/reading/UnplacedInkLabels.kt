/*
 * Resolves each label from the app's string resources through the given context, calling getString
 * anew on every access, so nothing is cached.
 */
package com.bradania.zotero.reading

import android.content.Context

import com.bradania.zotero.R

/** [ReadingUnplacedInk.Labels] resolved from the app's string resources. */
internal class UnplacedInkLabels(private val context: Context) : ReadingUnplacedInk.Labels {
    /**
     * Declared without override, so callers reach it only through this class.
     */
    val title: String get() = context.getString(R.string.reader_ink_unplaced_title)
    /**
     * The page number fills the row string's format argument.
     */
    override fun page(page: Int): String = context.getString(R.string.reader_ink_unplaced_row_page, page)
    override fun writtenOn(named: String): String = context.getString(R.string.reader_ink_unplaced_row_words, named)
    override val equation: String get() = context.getString(R.string.reader_ink_unplaced_place_equation)
}

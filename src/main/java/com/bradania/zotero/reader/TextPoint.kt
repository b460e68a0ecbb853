package com.bradania.zotero.reader

/** A position in the document text: [page] index and [char] index. Ordering is
 *  page first, then character. */
data class TextPoint(val page: Int, val char: Int) : Comparable<TextPoint> {
  /**
   * Page decides first, so (1, 0) sorts after (0, 99) whatever the character index.
   */
  override fun compareTo(other: TextPoint): Int =
    if (page != other.page) page.compareTo(other.page) else char.compareTo(other.char)
}

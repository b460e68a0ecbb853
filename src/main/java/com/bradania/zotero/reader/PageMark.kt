package com.bradania.zotero.reader

/**
 * One page's marks: how many there are, and their colors.
 */
data class PageMark(val pageIndex: Int, val count: Int, val colors: List<Int>)

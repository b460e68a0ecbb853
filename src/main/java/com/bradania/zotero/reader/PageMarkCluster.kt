package com.bradania.zotero.reader

/**
 * The marks of a span of pages, from startPage to endPage, merged together.
 */
data class PageMarkCluster(
    val startPage: Int,
    val endPage: Int,
    val colors: List<Int>,
    val count: Int,
)

package com.bradania.zotero.cite

/**
 * Catalog 侧的发表出处事实；[families] 含所有作者姓。
 */
data class CatalogBibFacts(
    val authors: List<String>,
    val year: Int?,
    val source: String?,
    val doi: String?,
    val arxiv: String?,
    val families: List<String> = emptyList(),
)

package com.bradania.zotero.zotero

/** Parent-item Zotero metadata for theme reconciliation. */
data class ThemeZoteroItem(
    val version: Int,
    val tags: List<ThemeZoteroOrganize.TagWrite>,
    val collections: List<String>,
)

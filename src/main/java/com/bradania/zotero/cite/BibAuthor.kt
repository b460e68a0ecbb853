package com.bradania.zotero.cite

/**
 * 一个作者。
 *
 * [family]：姓（family name）。
 * [given]：名（given name），可为空。
 */
data class BibAuthor(
    val family: String,
    val given: String? = null,
)

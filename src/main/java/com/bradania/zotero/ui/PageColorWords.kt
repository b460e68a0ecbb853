package com.bradania.zotero.ui

/**
 * 页色选择框用到的文字。
 */
class PageColorWords(
    val title: String,
    val footer: String,
    val readable: String,
    val ok: String,
    val cancel: String,
    val name: (PageColor.Kind) -> String,
)

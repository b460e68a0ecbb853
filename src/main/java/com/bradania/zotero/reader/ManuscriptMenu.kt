package com.bradania.zotero.reader

/** A manuscript entry for the bar: its name, whether it is shown, and its open and toggle actions. */
class ManuscriptMenu(
    val name: String?,
    val shown: Boolean,
    val onOpen: () -> Unit,
    val onToggle: () -> Unit,
)

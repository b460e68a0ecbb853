package com.bradania.zotero.companion

/** Theme labels: the section headings plus the inbox label. */
data class ThemeLabels(val headings: List<String>, val inbox: String)

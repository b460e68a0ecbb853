package com.bradania.zotero.reading

/** 单个阅读块文本中的一段字符区间[start, end)。 */
data class ReadAloudSpan(val blockId: String, val start: Int, val end: Int)

package com.bradania.zotero.reading.citation

/** One block's verbatim text and place — enough to show a caption card OR a footnote card. */
data class CaptionTarget(val text: String?, val page: Int?, val top: Float?)

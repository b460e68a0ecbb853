package com.bradania.zotero.pdf

/** Detected visible math text in page text coordinates. */
data class MathRun(
    val textOffset: Int,
    val length: Int,
    val left: Float,
    val top: Float,
    val right: Float,
    val bottom: Float,
)

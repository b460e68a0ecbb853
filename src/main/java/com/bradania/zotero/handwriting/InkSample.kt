package com.bradania.zotero.handwriting

/** One sampled point of a pen stroke. */
data class InkSample(val x: Float, val y: Float, val t: Float)

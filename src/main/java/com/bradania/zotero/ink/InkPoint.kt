package com.bradania.zotero.ink

/** One input point with its timestamp and pressure. */
data class InkPoint(val x: Double, val y: Double, val t: Double, val pressure: Double)

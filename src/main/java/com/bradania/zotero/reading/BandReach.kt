package com.bradania.zotero.reading

/** How far a band reaches at its head and at its foot. */
public data class BandReach(
    val head: Float,
    val foot: Float,
)

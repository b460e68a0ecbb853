package com.bradania.zotero.reading

/**
 * How a list ends: whether it closes, whether its end reads as a heading, and
 * whether that end is larger than the entries.
 */
internal class ListEnd(
    val closes: Boolean,
    val asHeading: Boolean,
    val largerThanEntries: Boolean,
)

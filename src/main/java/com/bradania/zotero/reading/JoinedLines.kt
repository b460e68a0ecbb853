/*
 * Bundles joined text with its per-line texts, offsets and an end-hyphen flag.
 */
package com.bradania.zotero.reading

class JoinedLines(
    val text: String,
    val lineTexts: List<String>,
    val offsets: List<Int>,
    val keptEndHyphen: Boolean = false,
)

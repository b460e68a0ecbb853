/*
 * Small string helpers shared by the rename code: turning blank text into null and counting UTF-8
 * bytes.
 */
package com.bradania.zotero.rename

/**
 * Trims first, so input made only of whitespace becomes null.
 */
internal fun String?.nullIfBlank(): String? = this?.trim()?.takeIf { it.isNotEmpty() }

/** [nullIfBlank] in the call form the filename code uses. */
@JvmName("nullIfBlankOf")
internal fun nullIfBlank(value: String?): String? = value.nullIfBlank()

/**
 * Counts bytes per code point, so "é" gives 2 and U+1F600 gives 4, rather than 6 for its two
 * surrogate chars.
 */
internal fun utf8Length(text: String): Int =
    text.codePoints().map { codePoint ->
        when {
            codePoint < 0x80 -> 1
            codePoint < 0x800 -> 2
            codePoint < 0x10000 -> 3
            else -> 4
        }
    }.sum()

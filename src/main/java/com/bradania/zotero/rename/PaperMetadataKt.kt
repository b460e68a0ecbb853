package com.bradania.zotero.rename

internal fun String?.nullIfBlank(): String? = this?.trim()?.takeIf { it.isNotEmpty() }

/**
 * UTF-8 byte count by code point, e.g. "aé" gives 1 + 2 = 3.
 */
internal fun String.utf8Length(): Int =
    codePoints().map { codePoint ->
        when {
            codePoint < 0x80 -> 1
            codePoint < 0x800 -> 2
            codePoint < 0x10000 -> 3
            else -> 4
        }
    }.sum()

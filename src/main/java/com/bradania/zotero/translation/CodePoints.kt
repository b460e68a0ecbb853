/*
 * Classifies a code point as an ASCII digit, letter or lowercase letter by fixed code ranges.
 */
package com.bradania.zotero.translation

/** The ASCII letters and digits. */
internal fun isAsciiAlphanumeric(u: Int) = isAsciiDigit(u) || isAsciiLetter(u)

internal fun isAsciiDigit(u: Int) = u in 0x30..0x39

/**
 * Only 'A'–'Z' and 'a'–'z' pass; accented and other non-ASCII letters return false.
 */
internal fun isAsciiLetter(u: Int) = (u in 0x41..0x5A) || (u in 0x61..0x7A)

internal fun isAsciiLower(u: Int) = u in 0x61..0x7A

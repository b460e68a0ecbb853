package com.bradania.zotero.reading

// Swift-parity Unicode character sets, built on the Unicode general category (Character.getType).

/** True for a Unicode letter (L*) or mark (M*). */
internal fun isSwiftLetter(code: Int): Boolean {
    // getType returns an Int while the category constants are Bytes, so the value is narrowed
    // before comparing.
    val text = Character.getType(code).toByte()
    return text == Character.UPPERCASE_LETTER ||
        text == Character.LOWERCASE_LETTER ||
        text == Character.TITLECASE_LETTER ||
        text == Character.MODIFIER_LETTER ||
        text == Character.OTHER_LETTER ||
        text == Character.ENCLOSING_MARK ||
        text == Character.NON_SPACING_MARK ||
        text == Character.COMBINING_SPACING_MARK
}

/** True for a letter, mark or any numeral (Nd/Nl/No) — false for punctuation. */
internal fun isSwiftAlphanumeric(code: Int): Boolean {
    // Marks count as alphanumeric, so combining accents stay part of a word.
    return isSwiftLetter(code) ||
        Character.getType(code).toByte() == Character.DECIMAL_DIGIT_NUMBER ||
        Character.getType(code).toByte() == Character.LETTER_NUMBER ||
        Character.getType(code).toByte() == Character.OTHER_NUMBER
}

/** True for any numeral — decimal digit, letter number or other number (Nd/Nl/No). */
internal fun isSwiftNumber(code: Int): Boolean {
    val text = Character.getType(code).toByte()
    return text == Character.DECIMAL_DIGIT_NUMBER ||
        text == Character.LETTER_NUMBER ||
        text == Character.OTHER_NUMBER
}

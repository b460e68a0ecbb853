/*
 * Holds six distinct compile-time Int constants under one object, readable without creating an
 * instance.
 */
package com.bradania.zotero.core

object CoreLineMagic {
    const val BANDS = 0x31424C52
    const val ROWS = 0x31494C52
    const val UNITS_RANGE = 0x31564C52
    const val PIECES = 0x31504C52
    const val SPACING = 0x31534C52
    const val ASSEMBLED = 0x31414C52
}

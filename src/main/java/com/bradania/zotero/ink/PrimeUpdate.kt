/*
 * Wraps updated bytes in Parsed and returns what prime() gives.
 */
package com.bradania.zotero.ink

internal fun primeUpdate(updated: ByteArray): InkDocModel.Parsed =
    InkDocModel.Parsed(updated).prime()

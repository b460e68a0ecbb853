/*
 * A key function that ignores its argument and always returns null.
 */
package com.bradania.zotero.reader

val StructuresSectionDefaultKey = { _: Any? -> null }

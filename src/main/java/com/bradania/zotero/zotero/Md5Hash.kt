/*
 * Returns ZoteroClient.md5Hex of the given file as a string.
 */
package com.bradania.zotero.zotero

import java.io.File

internal suspend fun md5Of(pdf: File): String = ZoteroClient.md5Hex(pdf)

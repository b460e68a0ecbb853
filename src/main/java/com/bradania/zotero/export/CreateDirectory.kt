/*
 * Creates a directory with missing parents; false if already present or failed.
 */
package com.bradania.zotero.export

import java.io.File

internal suspend fun createDirectory(target: File): Boolean = target.mkdirs()

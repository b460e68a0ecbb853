/*
 * Reads the whole staged file into bytes; errors throw rather than yield null.
 */
package com.bradania.zotero.zotero

import java.io.File

private suspend fun readSidecarBytes(staged: File): ByteArray? =
    staged.readBytes()

package com.bradania.zotero.reader

import java.io.File

/** Deletes the folder and everything in it. */
internal fun deleteRoot(root: File): Boolean = root.deleteRecursively()

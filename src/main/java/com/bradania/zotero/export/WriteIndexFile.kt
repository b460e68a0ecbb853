package com.bradania.zotero.export

import java.io.File

// Writes `index.md` into the target directory as UTF-8 (`File.writeText`'s
// default charset).
internal suspend fun writeIndexFile(target: File, index: String) {
    // Replaces any existing index.md; target must already be a directory.
    File(target, "index.md").writeText(index)
}

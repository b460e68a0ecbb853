package com.bradania.zotero.reader

import android.content.Context
import com.bradania.zotero.handwriting.HandwritingIndexer
import com.bradania.zotero.handwriting.HandwritingSearch
import java.io.File

// Refreshes the handwriting index for a file and reports how many items
// were recognized. 0 when handwriting search isn't available.
internal class InkRecognizedCount(
    private val context: Context,
    private val file: File,
) {
    suspend operator fun invoke(): Int {
        // Checked before refreshing, so no indexing runs when unavailable; callers can't tell this
        // 0 from nothing recognized.
        if (!HandwritingSearch.isAvailable(context)) return 0
        return HandwritingIndexer.refresh(context, file).recognized
    }
}

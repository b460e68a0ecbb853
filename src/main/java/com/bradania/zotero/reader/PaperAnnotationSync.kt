/*
 * Syncs paper annotations for one attachment and returns the engine's outcome. It reads page
 * heights from the locally cached PDF, then builds an engine for the attachment, group and user,
 * and runs sync on the given bytes.
 */
package com.bradania.zotero.reader

import android.content.Context
import com.bradania.zotero.annotations.AnnotationSyncEngine
import com.bradania.zotero.pdf.PdfPageHeights
import com.bradania.zotero.zotero.ZoteroSyncContext

internal class PaperAnnotationSync(
    private val appContext: Context,
) {
    suspend operator fun invoke(context: ZoteroSyncContext, bytes: ByteArray, skipProveDead: Boolean): AnnotationSyncEngine.Outcome {
        val localPath = context.client.cachedFilePath(context.attachmentKey)
        // The use block closes the page heights after sync returns or throws.
        return PdfPageHeights.of(localPath).use { heights ->
            AnnotationSyncEngine.forPaper(context.client, context.attachmentKey, context.groupId, heights, appContext, context.client.userId)
                .sync(bytes, skipProveDead)
        }
    }
}

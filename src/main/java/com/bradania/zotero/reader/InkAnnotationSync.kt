/*
 * Runs one ink sync round for a Zotero attachment and returns the round's outcome. It first reads
 * page heights from the locally cached PDF of that attachment.
 */
package com.bradania.zotero.reader

import android.content.Context
import com.bradania.zotero.ink.InkSyncEngine
import com.bradania.zotero.ink.InkSyncRound
import com.bradania.zotero.pdf.PdfPageHeights
import com.bradania.zotero.zotero.ZoteroSyncContext

internal class InkAnnotationSync(
    private val ctx: Context,
) {
    suspend operator fun invoke(context: ZoteroSyncContext, bytes: ByteArray, skipProveDead: Boolean): InkSyncEngine.Outcome {
        val localPath = context.client.cachedFilePath(context.attachmentKey)
        // The use block closes the page heights once the round returns or throws, so they stay
        // open only for this round.
        return PdfPageHeights.of(localPath).use { heights ->
            InkSyncRound.run(
                context.client, ctx, context.client.userId, context, bytes,
                InkSyncEngine.readingShare(context.documentId, context.groupId),
                skipProveDead,
                pageHeights = heights,
            )
        }
    }
}

package com.bradania.zotero.reader

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Builds (or reuses, through [envelopeBuild]) the reading envelope JSON from the AST
 * bytes, serialising them on `Dispatchers.Default`. Yields `null` when no AST bytes are
 * available. The built envelope is also stored in `envelopeCache`.
 *
 * When [onPreview] is given, the first available AST preview is delivered to it while
 * the envelope is being built; that delivery is cancelled once the build settles.
 */
internal suspend fun ReaderStructure.readingEnvelope(
    onPreview: (suspend (ByteArray) -> Unit)?,
): String? = coroutineScope {
    // Launched as a child of this scope, so the function cannot return until this preview job
    // finishes or is cancelled below.
    val progress = onPreview?.let { deliver ->
        launch { deliver(astPreview.filterNotNull().first()) }
    }
    try {
        envelopeBuild.get {
            // Missing AST bytes end the build with null and leave envelopeCache unchanged.
            val bytes = astBytes() ?: return@get null
            withContext(Dispatchers.Default) {
                ReadingEnvelopeBuilder(bytes).build()
            }.also { envelopeCache = it }
        }
    } finally {
        // The envelope has settled (or the build failed): stop waiting for a preview.
        progress?.cancel()
    }
}

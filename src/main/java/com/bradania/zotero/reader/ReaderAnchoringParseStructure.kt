package com.bradania.zotero.reader

import android.util.Log
import com.bradania.zotero.annotations.AnchorDocument
import com.bradania.zotero.observability.DiagnosticLog

/** Parses the embedded structure envelope; null when it can't be parsed. */
internal fun parseStructure(envelope: String): AnchorDocument? =
    runCatching { AnchorDocument.fromEnvelope(envelope) }
        .onFailure {
            // A malformed embedded structure is skipped, never an error; type only.
            Log.w("BradaniaAnchors", "structure parse failed", it)
            // Only the exception's class name goes to the diagnostic record; the message and stack
            // trace stay in the logcat line above.
            DiagnosticLog.recordFailure(
                "anchors",
                "structure parse failed",
                it.javaClass.simpleName,
            )
        }
        .getOrNull()

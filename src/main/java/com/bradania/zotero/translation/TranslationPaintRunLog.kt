package com.bradania.zotero.translation

import com.bradania.zotero.observability.DiagnosticLog

/**
 * Keeps the latest paint summary of one reader run and writes it to the diagnostic log
 * on flush.
 */
class TranslationPaintRunLog {
    private var lastSummary: String? = null

    /** Remember the latest summary; only the last one is written. */
    fun note(plan: TranslationPageOverlayLayout.Plan, units: Int, texts: Map<String, String>) {
        // Only non-blank translations are counted. A later call replaces the earlier summary.
        lastSummary = plan.summary(units, texts.values.count { it.isNotBlank() })
    }

    /** Write the remembered summary for one document, if any, and forget it. */
    fun flush(fileId: String) {
        // Nothing is written when note has not been called since the last flush.
        lastSummary?.let { DiagnosticLog.record("translation-paint", "$fileId $it") }
        // Cleared so that a second flush for another document cannot repeat this summary.
        lastSummary = null
    }
}

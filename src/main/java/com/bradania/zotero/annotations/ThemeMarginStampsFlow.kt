/*
 * Strips margin-stamp quotations out of theme texts. takingOut reads every theme text and gathers
 * the stamped pages into one set. It resolves those pages to distinct stamp keys through the
 * caller's lookup, downloads records for the keys, and lets the themes rewrite each text with
 * those records removed. run wraps this with failure reporting, logs how many theme files changed,
 * then hands the result to an optional callback.
 */
package com.bradania.zotero.annotations

import com.bradania.zotero.observability.DiagnosticLog
import java.util.concurrent.CancellationException

object ThemeMarginStampsFlow {

    /**
     * stampsRead can be non-empty while cleaned is empty, when keys were found but no records
     * downloaded.
     */
    class TakenOut<C : Cleaned>(val cleaned: List<C>, val stampsRead: List<String>)

    interface Cleaned {
        val before: String
        val after: String
        val isHistory: Boolean
    }

    interface Themes<C : Cleaned> {
        suspend fun takeOut(clean: (String) -> String): List<C>

        suspend fun texts(): Collection<String>
    }

    // Collects the stamped pages of every theme text, resolves them to stamp keys,
    // and strips the matching quotations from the themes.
    suspend fun <C : Cleaned> takingOut(
        themes: Themes<C>,
        paper: ThemeMarginStamps.Paper,
        stamps: suspend (Set<Int>) -> Map<Int, List<String>>,
    ): TakenOut<C> {
        val stamped = themes.texts().flatMapTo(HashSet()) {
            ThemeMarginStamps.pages(it, ThemeMarginStamps.passages(it), paper)
        }
        // Skips both the stamp lookup and the download when no text has a stamped page.
        if (stamped.isEmpty()) return TakenOut(emptyList(), emptyList())
        val stampsRead = stamps(stamped).values.flatten().distinct()
        val records = MarginStampQuotation.downloadRecords(stampsRead)
        if (records.isEmpty()) return TakenOut(emptyList(), stampsRead)
        // When removing returns null, the text passes through unchanged.
        return TakenOut(
            themes.takeOut { ThemeMarginStamps.removing(records, it, ThemeMarginStamps.passages(it), paper) ?: it },
            stampsRead,
        )
    }

    // Only the take-out itself is guarded; logging and the `after` callback run outside it.
    suspend fun <C : Cleaned> run(
        themes: Themes<C>,
        paper: ThemeMarginStamps.Paper,
        stamps: suspend (Set<Int>) -> Map<Int, List<String>>,
        failed: (Exception) -> Unit = {},
        after: (suspend (TakenOut<C>) -> Unit)? = null,
    ) {
        val out = try {
            takingOut(themes, paper, stamps)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            failed(e)
            DiagnosticLog.recordFailure("themes", "margin stamps failed", e.javaClass.simpleName)
            return
        }
        if (out.cleaned.isNotEmpty()) {
            DiagnosticLog.record(
                "themes",
                "margin stamp taken out of ${out.cleaned.size} theme files",
            )
        }
        after?.invoke(out)
    }
}

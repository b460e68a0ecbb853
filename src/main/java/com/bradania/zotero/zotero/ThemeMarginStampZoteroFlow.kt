package com.bradania.zotero.zotero

import com.bradania.zotero.annotations.ThemeMarginStamps
import com.bradania.zotero.annotations.ThemeMarginStampsFlow
import com.bradania.zotero.observability.DiagnosticLog
import java.util.concurrent.CancellationException

/**
 * The theme-notes side of margin stamps.
 *
 * Two jobs: write the theme note again when a paper's stamp was just cleaned, and strip the
 * stamp from any theme note this paper touched — the cured theme's own note, and any other
 * theme note the paper has pages on.
 */
object ThemeMarginStampZoteroFlow {
    /**
     * The seams the caller shapes. [key] rides through opaque, so each entry point carries its
     * own notion of a theme and this file never learns which.
     */
    interface Resends<C : ThemeMarginStampsFlow.Cleaned, K> {
        fun key(cleaned: C): K

        suspend fun withResend(
            theme: K,
            work: suspend (themeId: String, resend: ThemeMarginStampResend) -> Unit,
        )
    }

    /**
     * Everything the theme notes need:
     *
     *  * [records] — the note records for the theme, by account.
     *  * [maker] — makes the note for the theme when it is needed.
     *  * [themeTexts] — the candidate set: (key, stored text) for each theme.
     *  * [withNote] — loads the theme's note and hands it to the work.
     */
    interface Notes<C : ThemeMarginStampsFlow.Cleaned, K> {
        /**
         * Keys are collected into a HashSet, so equal themes need equal equals and hashCode.
         */
        fun key(cleaned: C): K

        fun records(theme: K): Map<String, ThemeZoteroNoteRecord>

        fun maker(theme: K): ThemeZoteroSend.Maker

        suspend fun themeTexts(): List<Pair<K, String>>

        suspend fun withNote(
            theme: K,
            work: suspend (MarginStampZoteroNotes.ThemeNote) -> Unit,
        )
    }

    /**
     * Write the theme note again right after this paper's stamp was cleaned, and nothing when
     * the resend marks no change. Only non-history cleaned points are used. Failures are logged
     * here and not rethrown; cancellation still propagates.
     */
    suspend fun <C : ThemeMarginStampsFlow.Cleaned, K> afterCleaning(
        themes: Resends<C, K>,
        cleaned: List<C>,
        account: String,
    ) {
        for (one in cleaned) {
            if (one.isHistory) continue
            val theme = themes.key(one)
            // The try sits inside the work, so one paper's failure is logged and the next cleaned
            // point still runs. Anything thrown by withResend outside the work is not caught here.
            themes.withResend(theme) { themeId, resend ->
                try {
                    // A false mark means the stamp change made no difference, so there is no
                    // resend and no gate update.
                    if (!resend.mark(one.before, one.after)) return@withResend
                    // A null outcome means nothing was waiting. The gate is only told the note was
                    // checked after a real resend.
                    val outcome = resend.resendIfWaiting() ?: return@withResend
                    ThemeZoteroSyncGate.shared.noteChecked(themeId, account)
                    DiagnosticLog.record(
                        "zotero-note",
                        "theme note written again for a margin stamp: ${outcome.analytics ?: outcome.name}",
                    )
                } catch (error: CancellationException) {
                    // CancellationException is itself an Exception, so it must be rethrown before
                    // the catch below; otherwise a cancelled coroutine would be logged as a
                    // failure and the loop would go on.
                    throw error
                } catch (error: Exception) {
                    DiagnosticLog.record(
                        "zotero-note",
                        "theme note not written again for a margin stamp: ${error.javaClass.simpleName}",
                    )
                }
            }
        }
    }

    /**
     * Strip the stamp from any theme note this paper touched. Best-effort: a failure is logged
     * and the outcomes gathered so far are returned.
     */
    internal suspend fun <C : ThemeMarginStampsFlow.Cleaned, K> zoteroNotes(
        themes: Notes<C, K>,
        paper: ThemeMarginStamps.Paper,
        found: List<String>,
        cleaned: List<C>,
        account: String,
        ledger: MarginStampZoteroNotes.Ledger,
    ): List<ZoteroNoteMarginStamps.Outcome> {
        // Kept outside the try so the catch can return what was gathered before a failure.
        val notes = ArrayList<ZoteroNoteMarginStamps.Outcome>()
        try {
            // Record each kept paper's cleaning in the ledger before any note is read.
            for (one in cleaned) {
                if (one.isHistory) continue
                val theme = themes.key(one)
                MarginStampZoteroNotes.rememberInStep(
                    one.before, one.after, themes.records(theme), themes.maker(theme), ledger,
                )
            }
            // The ledger is already updated at this point, so an empty found list still records
            // the cleanings and returns an empty list.
            if (found.isEmpty()) return notes

            val cured = cleaned.filterNot { it.isHistory }.mapTo(HashSet()) { themes.key(it) }
            for ((theme, text) in themes.themeTexts()) {
                // A cured theme's own note is always considered; any other note only when this
                // paper has pages on it.
                val ours = theme in cured
                // ours short-circuits, so a cured theme's text is never parsed for pages.
                val reaches = ours ||
                    ThemeMarginStamps.pages(text, ThemeMarginStamps.passages(text), paper)
                        .isNotEmpty()
                if (!reaches) continue
                // Only notes with a record for this account are edited.
                if (themes.records(theme)[account] == null) continue

                themes.withNote(theme) { live ->
                    val outcome = MarginStampZoteroNotes.themeNote(found, account, live, ledger)
                    // Notes that yield no outcome are left out of the result.
                    if (outcome != null) notes.add(outcome)
                }
            }
            return notes
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            DiagnosticLog.record(
                "zotero-note",
                "theme notes not cleaned of a margin stamp: ${error.javaClass.simpleName}",
            )
            return notes
        }
    }
}

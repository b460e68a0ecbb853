package com.bradania.zotero.library

import kotlin.math.abs

/**
 * Whether the papers and collections we hold add up to the library Zotero says it has.
 */
internal data class LibrarySyncCheck(
    val papers: Verdict = Verdict.Unknown,
    val collections: Verdict = Verdict.Unknown,
) {
    /** Whether either count is off. */
    val hasGap: Boolean get() = papers is Verdict.Off || collections is Verdict.Off

    /**
     * hasGap is true only for Off. Unknown never counts as a gap.
     */
    internal sealed interface Verdict {
        /** We hold what Zotero says exists. */
        data object Matches : Verdict

        /** Our count differs from Zotero's by [by], in either direction. */
        data class Off(val by: Int) : Verdict

        /** No count to compare against. */
        data object Unknown : Verdict
    }

    internal companion object {
        fun of(census: LibraryCensus?, local: LibraryLocalCounts): LibrarySyncCheck {
            // Without a census, both verdicts stay Unknown rather than Matches.
            census ?: return LibrarySyncCheck()
            return LibrarySyncCheck(
                papers = verdict(census.expectedPapers(local.standalonePdfs), local.papers),
                collections = verdict(census.collections, local.collections),
            )
        }

        /**
         * Off holds the absolute gap. Expecting 120 while holding 117 gives Off(3), and so does
         * holding 123.
         */
        private fun verdict(expected: Int?, actual: Int): Verdict = when {
            expected == null -> Verdict.Unknown
            expected == actual -> Verdict.Matches
            else -> Verdict.Off(abs(expected - actual))
        }
    }
}

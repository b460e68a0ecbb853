package com.bradania.zotero.rename

import java.text.Normalizer

/**
 * Turns one file's evidence into the filename it should wear — or `null` while there is no title.
 *
 *  - **ascii-only** is applied to the metadata *before* rendering;
 *  - a **filename identical to the current one** is reported `unchanged`.
 */
public class PaperRenameService(
    public var template: PaperFilenameTemplate,
    public val resolver: PaperMetadataResolver,
    public val asciiOnly: Boolean,
    /**
     * Optional per-attempt reporter — elapsed time, which identifier source matched, which
     * source resolved.
     */
    public val report: Report? = null,
) {
    /** The result of one rename attempt. */
    public data class Outcome(
        /** The filename to set; null while no title could be established. */
        val filename: String?,
        /** Which source produced the metadata, if any. */
        val source: PaperMetadataResolver.Source?,
        /** The new filename equals the current one. */
        val unchanged: Boolean,
    ) {
        public companion object {
            /**
             * unchanged is false here, so an unidentified result is never also reported as
             * unchanged.
             */
            public val UNIDENTIFIED: Outcome = Outcome(filename = null, source = null, unchanged = false)
        }
    }

    /** Reports one finished attempt: what matched, what resolved, the outcome, elapsed ms. */
    public fun interface Report {
        public fun report(
            matched: PaperIdentifiers.Source?,
            resolved: PaperMetadataResolver.Source?,
            outcome: Outcome,
            elapsedMs: Long,
        )
    }

    /**
     * Builds the service from settings: the configured template, a resolver over [catalog]
     * with a remote lookup when network lookup is enabled, and the ascii-only flag.
     */
    public constructor(
        settings: PaperRenameSettings,
        catalog: List<PaperCatalogEntry> = emptyList(),
        report: Report? = null,
    ) : this(
        template = PaperFilenameTemplate(settings.template),
        resolver = PaperMetadataResolver(
            catalog,
            if (settings.networkLookup) RemotePaperLookup() else null,
        ),
        asciiOnly = settings.asciiOnly,
        report = report,
    )

    /**
     * Resolves and returns the outcome, reporting the attempt's anatomy to [report].
     */
    public suspend fun outcome(pdf: PaperPdfText?, originalFilename: String): Outcome {
        // Timing starts before extraction, so the reported elapsed time covers both extraction and
        // lookup.
        val start = System.nanoTime()
        val identifiers = PaperIdentifierExtractor.identifiers(pdf, originalFilename)
        if (identifiers.isEmpty) return finish(identifiers, start, Outcome.UNIDENTIFIED, null)
        val resolution = resolver.resolve(identifiers)
            ?: return finish(identifiers, start, Outcome.UNIDENTIFIED, null)
        // Every return goes through finish, so each call reports exactly once, including the two
        // early unidentified exits.
        return finish(identifiers, start, outcome(resolution, originalFilename), resolution.source)
    }

    private fun finish(
        identifiers: PaperIdentifiers,
        startNanos: Long,
        outcome: Outcome,
        source: PaperMetadataResolver.Source?,
    ): Outcome {
        report?.report(
            matched = identifiers.source,
            resolved = source,
            outcome = outcome,
            elapsedMs = (System.nanoTime() - startNanos) / 1_000_000,
        )
        return outcome
    }

    /**
     * The pure half, separated from the PDF plumbing so the guards can be exercised without one.
     */
    public fun outcome(resolution: PaperMetadataResolver.Resolution, originalFilename: String): Outcome {
        // Folding happens before rendering, so the template and sanitizer only see ascii text. For
        // example, "Ærø" becomes "AEro".
        val metadata = if (asciiOnly) foldedToAscii(resolution.metadata) else resolution.metadata
        // When the original name yields an empty extension, the new filename uses "pdf".
        val extension = PaperFilenameSanitizer.pathExtension(originalFilename).ifEmpty { "pdf" }
        // A null from fit becomes UNIDENTIFIED, the same outcome as finding no identifiers.
        val filename = PaperFilenameSanitizer.fit(template, metadata, extension) ?: return Outcome.UNIDENTIFIED

        // Case-sensitive comparison: a case-only edit counts as a change.
        return Outcome(filename = filename, source = resolution.source, unchanged = filename == originalFilename)
    }

    public companion object {
        /**
         * Folds the metadata's authors, title and journal down to ascii; authors that fold to
         * nothing are dropped.
         */
        public fun foldedToAscii(metadata: PaperMetadata): PaperMetadata = metadata.copy(
            authors = metadata.authors.mapNotNull { foldToAscii(it) },
            title = metadata.title?.let(::foldToAscii),
            journal = metadata.journal?.let(::foldToAscii),
        )

        private val ASCII_REPLACEMENTS: Map<Char, String> = mapOf(
            'ø' to "o",
            'Ø' to "O",
            'æ' to "ae",
            'Æ' to "AE",
            'å' to "a",
            'Å' to "A",
            'ß' to "ss",
            'đ' to "d",
            'Đ' to "D",
            'ł' to "l",
            'Ł' to "L",
            'þ' to "th",
            'Þ' to "Th",
            'ð' to "d",
            'Ð' to "D",
            'ı' to "i",
            'İ' to "I",
            'œ' to "oe",
            'Œ' to "OE",
        )

        private val MARKS = Regex("""\p{M}+""")
        private val WHITESPACE = Regex("""\s+""")

        /**
         * Best-effort transliteration: fold to ascii, then drop whatever has no ascii form. It
         * never invents text — `"北京"` collapses to `null`.
         */
        public fun foldToAscii(text: String): String? {
            val mapped = buildString {
                // Explicit replacements run before normalization because most of these letters (ø,
                // æ, ß, ł, þ, ı) have no NFD decomposition into a base letter plus a mark. Without
                // this step they would survive into the ascii filter and be dropped instead of
                // transliterated.
                for (char in text) append(ASCII_REPLACEMENTS[char] ?: char)
            }

            // NFD splits accented letters into a base letter plus combining marks, and the marks
            // are then stripped, so "é" becomes "e".
            val decomposed = Normalizer.normalize(mapped, Normalizer.Form.NFD).replace(MARKS, "")
            val ascii = buildString {
                // Anything still outside 7-bit ascii is dropped, not replaced, which is why "北京"
                // leaves nothing.
                for (char in decomposed) if (char.code < 0x80) append(char)
            }
            // Whitespace runs, including gaps left by dropped characters, collapse to single
            // spaces with none at the ends. For example, "a  北 b" gives "a b".
            return ascii.split(WHITESPACE).filter { it.isNotEmpty() }.joinToString(" ").nullIfBlank()
        }
    }
}

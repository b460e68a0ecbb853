package com.bradania.zotero.translation

internal object TranslationSelectionText {
    /**
     * A sentence ends at . ! or ? plus any closing quotes or brackets, then whitespace, but only
     * if an uppercase letter, opening quote, bracket or digit follows. CJK full stops need no
     * whitespace. The match end includes the whitespace, so a cut lands after it.
     */
    private val SENTENCE_END = Regex(
        """[.!?][\"'\u201d\u2019)\]]*[\t\n\f\r\p{Z}]+(?=[\p{Lu}\"\u201c\u2018'(\[0-9])|[\u3002\uff0e\uff01\uff1f]"""
    )
    /**
     * Markers carry one or two digits, so at most 99 per chunk.
     */
    private val MARKER = Regex("⟦(\\p{Nd}{1,2})⟧")
    private val HYPHENATED_BREAK = Regex("(\\p{L})-\\n(\\p{Ll})")
    private val BLANK_LINE = Regex("\\n[ \\t]*\\n+")
    private val SPACES = Regex("[ \\t\\u00A0]{2,}")

    // Default upper bound on the characters of one chunk.
    const val MAXIMUM_CHUNK_CHARACTERS = 1_200
    private const val PARAGRAPH_BREAK = "\n\n"

    // Default token budget of one prompt piece.
    const val PIECE_TOKENS = 350

    // One prompt piece with its inline-math placeholders still masked.
    data class Chunk(
        val text: String,
        val maskedText: String,
        val masks: List<String>,
        val maskIndices: List<Int>,
        val hadFormulas: Boolean
    ) {
        val isMasked: Boolean get() = masks.isNotEmpty()

        companion object {
            fun plain(text: String, hadFormulas: Boolean = false): Chunk =
                Chunk(text, text, emptyList(), emptyList(), hadFormulas)

            fun masked(
                maskedText: String,
                masks: List<String>,
                maskIndices: List<Int>? = null,
                hadFormulas: Boolean = false
            ): Chunk = Chunk(
                text = TranslationInlineMath.restore(maskedText, masks).text,
                maskedText = maskedText,
                masks = masks,
                maskIndices = maskIndices ?: masks.indices.toList(),
                hadFormulas = hadFormulas
            )
        }
    }

    // Wraps the text in an unmasked chunk and cuts it into chunks of at most `limit` characters.
    fun chunks(
        text: String,
        limit: Int = MAXIMUM_CHUNK_CHARACTERS
    ): List<Chunk> = chunks(Chunk.plain(text), limit)

    fun chunks(
        piece: Chunk,
        limit: Int = MAXIMUM_CHUNK_CHARACTERS
    ): List<Chunk> {
        // A zero or negative limit is treated as 1.
        val maximum = limit.coerceAtLeast(1)
        val maskedChunks = ArrayList<String>()
        for (paragraph in paragraphs(piece.maskedText)) {
            var remaining = paragraph
            while (remaining.length > maximum) {
                val cut = cutPoint(remaining, maximum)
                val head = TranslationText.trimmed(remaining.substring(0, cut))
                val tail = TranslationText.trimmed(remaining.substring(cut))
                // Never emit an empty unit, and stop cutting rather than loop
                // if a boundary fails to split (degenerate input).
                if (head.isEmpty() || tail.isEmpty()) break
                maskedChunks.add(head)
                remaining = tail
            }
            if (remaining.isNotEmpty()) maskedChunks.add(remaining)
        }
        return maskedChunks.map { renumbered(it, piece) }
    }

    fun halves(chunk: Chunk): List<Chunk>? {
        val length = chunk.maskedText.length
        if (length <= 1) return null
        // A limit of half plus one, so length 10 gives 6. The result is null unless at least two
        // parts come out.
        val parts = chunks(chunk, length / 2 + 1)
        return parts.takeIf { it.size >= 2 }
    }

    // Separator used to re-join chunks: none for Japanese and Chinese, a space otherwise.
    fun joiner(script: TranslationTargetLanguage.Script): String = when (script) {
        TranslationTargetLanguage.Script.JPAN,
        TranslationTargetLanguage.Script.HANS,
        TranslationTargetLanguage.Script.HANT -> ""

        TranslationTargetLanguage.Script.LATN,
        TranslationTargetLanguage.Script.CYRL,
        TranslationTargetLanguage.Script.ARAB,
        TranslationTargetLanguage.Script.DEVA,
        TranslationTargetLanguage.Script.THAI,
        TranslationTargetLanguage.Script.HANG -> " "
    }

    private fun paragraphs(text: String): List<String> =
        text.split(PARAGRAPH_BREAK)
            .map { TranslationText.trimmed(it) }
            .filter { it.isNotEmpty() }

    // The best place to cut so that [0, cut) is as long as possible without
    // exceeding the limit and the last sentence stays whole; code-point intact.
    private fun cutPoint(text: String, limit: Int): Int {
        val end = kotlin.math.min(limit, text.length)
        val region = text.substring(0, end)

        // The last sentence end within the limit wins.
        var sentenceCut = -1
        SENTENCE_END.toPattern().matcher(region).apply {
            region(0, region.length)
            while (find()) {
                // A sentence end matched at index 0 is ignored so the head is never just
                // punctuation.
                if (start() > 0) sentenceCut = end()
            }
        }
        if (sentenceCut >= 0) return sentenceCut

        // Without a sentence end, cut at the last whitespace.
        var wordCut = -1
        var index = region.length
        while (index > 0) {
            val scalar = Character.codePointBefore(region, index)
            index -= Character.charCount(scalar)
            if (TranslationText.isWhitespaceOrNewline(scalar)) {
                wordCut = index
                break
            }
        }
        // Whitespace at index 0 would leave an empty head, so it does not count.
        if (wordCut > 0) return wordCut

        // Cutting inside a `⟦n⟧` marker would break it, so cut before the marker instead.
        val from = text.lastIndexOf('⟦', end - 1)
        if (from >= 0) {
            val close = text.indexOf('⟧', from).let { if (it < 0) -1 else it + 1 }
            // A marker that starts before the limit but closes after it is cut in front of. If the
            // marker is unclosed or at index 0, the cut falls back to the limit.
            if (close > end && from > 0) return from
        }
        return end
    }

    // Renumbers the chunk's markers from 1 and keeps only the masks they refer to;
    // falls back to a plain chunk when the markers don't fit the parent's masks.
    private fun renumbered(text: String, parent: Chunk): Chunk {
        if (parent.isMasked.not()) {
            return Chunk.plain(text, parent.hadFormulas)
        }
        val matches = MARKER.findAll(text).toList()
        val ids = matches.mapNotNull { TranslationText.asciiInt(it.groupValues[1]) }
        // A marker number outside the parent's masks makes the chunk plain.
        if (ids.any { it < 1 || it > parent.masks.size }) {
            return Chunk.plain(text, parent.hadFormulas)
        }

        // Masks are only carried over when every mask has its original index.
        val originalById = parent.maskIndices.size == parent.masks.size
        if (originalById.not()) {
            return Chunk.plain(text, parent.hadFormulas)
        }

        val rebuilt = StringBuilder(text)
        // Replaces from the last marker backwards so earlier match ranges stay valid. Markers are
        // renumbered 1, 2, … in order of appearance.
        for ((n, match) in matches.withIndex().reversed()) {
            rebuilt.replace(match.range.first, match.range.last + 1, TranslationInlineMath.marker(n + 1))
        }
        return Chunk.masked(
            maskedText = rebuilt.toString(),
            masks = ids.map { parent.masks[it - 1] },
            maskIndices = ids.map { parent.maskIndices[it - 1] },
            hadFormulas = parent.hadFormulas
        )
    }

    fun sourceText(raw: String): String = raw
        .replace("\r\n", "\n")
        .replace('\r', '\n')
        .replace(HYPHENATED_BREAK) { "${it.groupValues[1]}-${it.groupValues[2]}" }
        .replace(BLANK_LINE, "\u0000")
        .replace('\n', ' ')
        .replace("\u0000", PARAGRAPH_BREAK)
        .replace(SPACES, " ")
        .trim()

    // A rough token-count estimate of four characters per token, at least one.
    fun estimatedTokens(text: String): Int = (text.length / 4).coerceAtLeast(1)

    // Splits a chunk into prompt pieces of about `pieceTokens` tokens, sized by character count.
    // A chunk within budget stays a single piece.
    fun pieces(chunk: Chunk, tokens: Int, pieceTokens: Int = PIECE_TOKENS): List<Chunk> {
        val characters = chunk.maskedText.length
        if (tokens <= pieceTokens || characters <= 0) {
            return listOf(chunk)
        }
        // Scales the character budget by the token ratio. For example, 2000 characters estimated
        // at 500 tokens with 350 per piece gives a limit of 1400 characters.
        val maximum = (characters.toDouble() * pieceTokens / tokens).toInt().coerceAtLeast(1)
        val parts = chunks(chunk, maximum)
        return parts.ifEmpty { listOf(chunk) }
    }
}

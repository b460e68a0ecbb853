package com.bradania.zotero.rename

/**
 * A filename template with [PaperFilenameToken] placeholders, rendered from [PaperMetadata].
 *
 * Tokens without a value are dropped together with the brackets that enclosed only them,
 * and separators and unpaired brackets left at either end of the rendered content are
 * trimmed.
 */
class PaperFilenameTemplate(val raw: String) {

    /** The template broken into literal text and placeholders. */
    val segments: List<Segment> = parse(raw)

    /** Whether the template references any token at all. */
    val hasToken: Boolean get() = segments.any { it is Segment.Token }

    /** The tokens referenced, in template order (repeats included). */
    val tokens: List<PaperFilenameToken> get() = segments.mapNotNull { (it as? Segment.Token)?.token }

    override fun equals(other: Any?): Boolean = other is PaperFilenameTemplate && other.raw == raw

    override fun hashCode(): Int = raw.hashCode()

    override fun toString(): String = raw

    /**
     * The template rendered with [metadata], or null when none of the referenced tokens
     * has a value.
     */
    fun render(metadata: PaperMetadata): String? {
        val pieces = segments.map { segment ->
            when (segment) {
                is Segment.Literal -> Piece.Glue(Array<Char?>(segment.text.length) { segment.text[it] })
                is Segment.Token -> segment.token.value(metadata)?.let { Piece.Value(it) } ?: Piece.Dropped
            }
        }
        if (!pieces.any(Piece::isValue)) return null
        dropEmptyBracketPairs(pieces)
        trimOuterPunctuation(pieces)
        return assemble(pieces)
    }

    /**
     * One rendered slot: a token's value, [Dropped] when its token had none, or the literal
     * glue around them. Glue chars are nulled out when removed.
     */
    private sealed class Piece {
        val isValue: Boolean get() = this is Value
        val isToken: Boolean get() = this !is Glue

        class Value(val text: String) : Piece()

        object Dropped : Piece()

        class Glue(val chars: Array<Char?>) : Piece()
    }

    private data class Position(val piece: Int, val offset: Int)

    /**
     * Drops a bracket pair whose interior holds at least one token but no value.
     */
    private fun dropEmptyBracketPairs(pieces: List<Piece>) {
        class Open(val piece: Int, val offset: Int, val opener: Char)

        val opened = ArrayList<Open>()
        for (piece in pieces.indices) {
            val glue = pieces[piece] as? Piece.Glue ?: continue
            for (offset in glue.chars.indices) {
                val char = glue.chars[offset] ?: continue
                if (char in BRACKET_PAIRS) {
                    opened.add(Open(piece, offset, char))
                    continue
                }
                val from = opened.indexOfLast { BRACKET_PAIRS[it.opener] == char }
                if (from < 0) continue
                val pair = opened[from]
                while (opened.size > from) opened.removeAt(opened.size - 1)
                val segment = pieces.subList(pair.piece, piece + 1)
                if (segment.isEmpty() || segment.none { it.isToken }) continue
                if (segment.any { it.isValue }) continue
                remove(pieces, pair.piece, pair.offset)
                remove(pieces, piece, offset)
            }
        }
    }

    /**
     * Strips separators and brackets from the glue before the first and after the last
     * value, stopping at the first other character or at a bracket that is paired within
     * that glue. For every opener stripped in front, the first matching closer inside the
     * content goes too; for every closer stripped at the end, the last matching opener.
     */
    private fun trimOuterPunctuation(pieces: List<Piece>) {
        val first = pieces.indexOfFirst(Piece::isValue)
        val last = pieces.indexOfLast(Piece::isValue)
        if (first < 0 || last < 0) return
        val clearedOpeners = ArrayList<Char>()
        val clearedClosers = ArrayList<Char>()
        val paired = pairedPositions(pieces, 0 until first)
        val trailing = pairedPositions(pieces, last + 1 until pieces.size)

        prefix@ for (piece in 0 until first) {
            val glue = pieces[piece] as? Piece.Glue ?: continue
            for (offset in glue.chars.indices) {
                val char = glue.chars[offset] ?: continue
                if (Position(piece, offset) in paired) break@prefix
                when {
                    char in BRACKET_PAIRS -> clearedOpeners.add(char)
                    char in SEPARATORS || char in CLOSERS -> {}
                    else -> break@prefix
                }
                remove(pieces, piece, offset)
            }
        }

        suffix@ for (piece in pieces.indices.reversed()) {
            if (piece <= last) break
            val glue = pieces[piece] as? Piece.Glue ?: continue
            for (offset in glue.chars.indices.reversed()) {
                val char = glue.chars[offset] ?: continue
                if (Position(piece, offset) in trailing) break@suffix
                when {
                    char in CLOSERS -> clearedClosers.add(char)
                    char in SEPARATORS || char in BRACKET_PAIRS -> {}
                    else -> break@suffix
                }
                remove(pieces, piece, offset)
            }
        }

        for (opener in clearedOpeners.reversed()) {
            val closer = BRACKET_PAIRS[opener] ?: continue
            removeFirst(closer, pieces, first..last, reversed = false)
        }
        for (closer in clearedClosers.reversed()) {
            val opener = BRACKET_PAIRS.entries.firstOrNull { it.value == closer }?.key ?: continue
            removeFirst(opener, pieces, first..last, reversed = true)
        }
    }

    /** Positions of brackets that close or are closed by a matching bracket within the given pieces. */
    private fun pairedPositions(pieces: List<Piece>, indices: IntRange): Set<Position> {
        val opened = ArrayList<Position>()
        val paired = HashSet<Position>()
        for (piece in indices) {
            val glue = pieces[piece] as? Piece.Glue ?: continue
            for (offset in glue.chars.indices) {
                val char = glue.chars[offset] ?: continue
                when {
                    char in BRACKET_PAIRS -> opened.add(Position(piece, offset))
                    char in CLOSERS && opened.isNotEmpty() -> {
                        paired.add(opened.removeAt(opened.size - 1))
                        paired.add(Position(piece, offset))
                    }
                }
            }
        }
        return paired
    }

    private fun remove(pieces: List<Piece>, piece: Int, offset: Int) {
        val glue = pieces[piece] as? Piece.Glue ?: return
        glue.chars[offset] = null
    }

    private fun removeFirst(target: Char, pieces: List<Piece>, range: IntRange, reversed: Boolean) {
        for (piece in if (reversed) range.reversed() else range) {
            val glue = pieces[piece] as? Piece.Glue ?: continue
            val order = if (reversed) glue.chars.indices.reversed() else glue.chars.indices
            for (offset in order) {
                if (glue.chars[offset] != target) continue
                glue.chars[offset] = null
                return
            }
        }
    }

    private fun assemble(pieces: List<Piece>): String {
        val out = StringBuilder()
        var glue = StringBuilder()
        var emitted = false
        for (piece in pieces) {
            when (piece) {
                is Piece.Glue -> piece.chars.forEach { char -> if (char != null) glue.append(char) }
                is Piece.Value -> {
                    val separator = glue.toString()
                    out.append(if (emitted) separator.foldGlue() else separator.collapseSpaces())
                    out.append(piece.text)
                    glue = StringBuilder()
                    emitted = true
                }
                Piece.Dropped -> {}
            }
        }
        return out.toString() + glue.toString().collapseSpaces()
    }

    sealed class Segment {
        /** Literal text between tokens. */
        data class Literal(val text: String) : Segment()

        data class Token(val token: PaperFilenameToken) : Segment()
    }

    companion object {
        /** Separator characters that may be trimmed at either end of the content. */
        private val SEPARATORS = "".toSet()

        /** Opener -> closer pairs. */
        private val BRACKET_PAIRS = mapOf(
            '(' to ')', '（' to '）',
            '[' to ']', '［' to '］',
            '【' to '】', '〔' to '〕', '「' to '」', '《' to '》',
        )
        private val CLOSERS: Set<Char> = BRACKET_PAIRS.values.toSet()

        /**
         * Splits [raw] into segments. Placeholders have the `{{ token }}` shape (spaces
         * optional, case-insensitive); a name the token vocabulary does not know stays
         * literal text.
         */
        private fun parse(raw: String): List<Segment> {
            val segments = mutableListOf<Segment>()
            val literal = StringBuilder()
            fun flush() {
                if (literal.isNotEmpty()) {
                    segments.add(Segment.Literal(literal.toString()))
                    literal.setLength(0)
                }
            }
            var index = 0
            while (index < raw.length) {
                val close = if (raw.startsWith("{{", index)) raw.indexOf("}}", index) else -1
                if (close < 0) {
                    literal.append(raw[index])
                    index += 1
                } else {
                    val name = raw.substring(index + 2, close).trim().lowercase()
                    val token = PaperFilenameToken.fromRawValue(name)
                    if (token == null) literal.append(raw, index, close + 2) else {
                        flush()
                        segments.add(Segment.Token(token))
                    }
                    index = close + 2
                }
            }
            flush()
            return segments
        }

        private fun Char?.isSpaceOrTab(): Boolean = this == ' ' || this == '\t'

        /** Joins the non-empty parts with single spaces, keeping one space at an edge that had one. */
        private fun String.collapseSpaces(): String {
            val inner = split(*charArrayOf()).filter { it.isNotEmpty() }.joinToString(" ")
            val pad = if (firstOrNull().isSpaceOrTab()) " " else ""
            val lead = if (length > 1 && lastOrNull().isSpaceOrTab()) " " else ""
            return if (inner.isEmpty()) "" else pad + inner + lead
        }

        /** Glue placed between two values: repeated separator-only parts fold into one. */
        private fun String.foldGlue(): String {
            val parts = split(*charArrayOf()).filter { it.isNotEmpty() }
            if (parts.isEmpty()) return " "
            val kept = mutableListOf<String>()
            for (part in parts) {
                if (kept.lastOrNull() == part && part.all { it in SEPARATORS }) continue
                kept.add(part)
            }
            val inner = kept.joinToString(" ")
            val pad = if (firstOrNull().isSpaceOrTab()) " " else ""
            val trailing = if (lastOrNull().isSpaceOrTab()) " " else ""
            return (pad + inner + trailing).tightenBrackets()
        }

        /** Drops leading spaces before a closer and trailing spaces after an opener. */
        private fun String.tightenBrackets(): String {
            val out = StringBuilder(this)
            while (out.length > 1 && out[0] == ' ' && out[1] in CLOSERS) out.deleteCharAt(0)
            while (out.length > 1 && out[out.length - 1] == ' ' && out[out.length - 2] in BRACKET_PAIRS) {
                out.deleteCharAt(out.length - 1)
            }
            return out.toString()
        }
    }
}

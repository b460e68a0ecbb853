package com.bradania.zotero.similar

import java.text.Normalizer

/**
 * BERT's uncased WordPiece tokenizer over a vocab.txt (one token a line, the line number its id),
 * as the bundled MiniLM model was trained with: lowercase, accents stripped, split on whitespace,
 * punctuation and CJK characters, then greedy longest-match pieces with a `##` prefix.
 */
class WordPieceTokenizer private constructor(private val vocab: Map<String, Int>) {

    private val unknown = vocab.getValue(UNKNOWN)
    private val classify = vocab.getValue(CLASSIFY)
    private val separate = vocab.getValue(SEPARATE)

    /** `[CLS]`, the text's pieces and `[SEP]`, cut to [MAX_TOKENS] ids in all. */
    fun encode(text: String): IntArray {
        val ids = ArrayList<Int>()
        ids += classify
        for (word in words(text)) {
            for (piece in pieces(word)) {
                if (ids.size >= MAX_TOKENS - 1) break
                ids += piece
            }
        }
        ids += separate
        return ids.toIntArray()
    }

    /** The lowercased, accent-stripped words, with each punctuation mark and CJK character apart. */
    private fun words(text: String): List<String> {
        val folded = Normalizer.normalize(text.lowercase(), Normalizer.Form.NFD)
        val words = ArrayList<String>()
        val current = StringBuilder()
        fun flush() {
            if (current.isNotEmpty()) words += current.toString()
            current.setLength(0)
        }
        var i = 0
        while (i < folded.length) {
            val code = folded.codePointAt(i)
            i += Character.charCount(code)
            when {
                // Accents left by NFD, control characters and the replacement character drop out.
                Character.getType(code) == Character.NON_SPACING_MARK.toInt() -> Unit
                code == 0 || code == 0xFFFD || (Character.isISOControl(code) && !Character.isWhitespace(code)) -> Unit
                Character.isWhitespace(code) || Character.isSpaceChar(code) -> flush()
                isPunctuation(code) || isCjk(code) -> {
                    flush()
                    words += String(Character.toChars(code))
                }
                else -> current.appendCodePoint(code)
            }
        }
        flush()
        return words
    }

    /** Greedy longest-match pieces of one word; a word with an unmatched rest is one `[UNK]`. */
    private fun pieces(word: String): List<Int> {
        if (word.length > MAX_WORD_CHARS) return listOf(unknown)
        val out = ArrayList<Int>()
        var start = 0
        while (start < word.length) {
            var end = word.length
            var found: Int? = null
            while (start < end) {
                val candidate = (if (start > 0) "##" else "") + word.substring(start, end)
                found = vocab[candidate]
                if (found != null) break
                end--
            }
            if (found == null) return listOf(unknown)
            out += found
            start = end
        }
        return out
    }

    companion object {
        const val UNKNOWN = "[UNK]"
        const val CLASSIFY = "[CLS]"
        const val SEPARATE = "[SEP]"

        /** The longest sequence the model is run with, special tokens included. */
        const val MAX_TOKENS = 256

        /** Words longer than this are not split, as in BERT. */
        private const val MAX_WORD_CHARS = 100

        /** The tokenizer for a vocab.txt read as lines. */
        fun fromLines(lines: List<String>): WordPieceTokenizer =
            WordPieceTokenizer(lines.withIndex().associate { (index, token) -> token.trimEnd('\r') to index })

        /** ASCII symbols count as punctuation, as do the Unicode punctuation classes. */
        private fun isPunctuation(code: Int): Boolean {
            if (code in 33..47 || code in 58..64 || code in 91..96 || code in 123..126) return true
            return when (Character.getType(code).toByte()) {
                Character.CONNECTOR_PUNCTUATION, Character.DASH_PUNCTUATION, Character.START_PUNCTUATION,
                Character.END_PUNCTUATION, Character.INITIAL_QUOTE_PUNCTUATION, Character.FINAL_QUOTE_PUNCTUATION,
                Character.OTHER_PUNCTUATION -> true
                else -> false
            }
        }

        /** The CJK ideograph blocks BERT splits character by character. */
        private fun isCjk(code: Int): Boolean =
            code in 0x4E00..0x9FFF || code in 0x3400..0x4DBF || code in 0x20000..0x2A6DF ||
                code in 0x2A700..0x2B73F || code in 0x2B740..0x2B81F || code in 0x2B820..0x2CEAF ||
                code in 0xF900..0xFAFF || code in 0x2F800..0x2FA1F
    }
}

/*
 * Builds styled citation text piece by piece. Every append goes through add(StyledText), which
 * compares the incoming piece's first character with the text already built and trims or moves
 * that character. The prefix/suffix, quoted and sentence helpers are built on that method, so
 * their joins get the same tidying; removeTrailing and splitClosingQuotes support the quote
 * handling.
 */
package com.bradania.zotero.cite.styles

/**
 * Chains pieces onto a StyledText while tidying adjacent punctuation
 * (a period after . ? !, a doubled comma, a doubled space) and, when
 * [punctuationInQuote], moving a period or comma inside closing quotes.
 */
class CiteBuilder(val punctuationInQuote: Boolean = true) {
    var text: StyledText = StyledText()
        private set

    val plain: String get() = text.runs.joinToString("") { it.text }
    val isEmpty: Boolean get() = text.isEmpty

    fun add(s: String?, italic: Boolean = false, bold: Boolean = false, superscript: Boolean = false): CiteBuilder = apply {
        if (!s.isNullOrEmpty()) add(StyledText(s, italic = italic, bold = bold, superscript = superscript))
    }

    /**
     * Only the first character of the first run is examined, and at most one character is removed
     * from it. The branches are tried in order, so a period after .?! inside quotes is dropped
     * rather than moved.
     */
    fun add(piece: StyledText): CiteBuilder = apply {
        var run = piece.runs.toMutableList()
        if (run.isEmpty()) return@apply
        val first = run[0]
        val before = plain
        val firstChar = first.text.firstOrNull()
        if (firstChar != null) {
            // pre is the built text without its trailing ” or ’ characters, and closers holds
            // those characters.
            val (pre, closers) = splitClosingQuotes(before)
            val preLast = pre.lastOrNull()
            if (firstChar == '.' && preLast != null && preLast in ".?!") {
                run[0] = first.copy(text = first.text.substring(1))
            } else if (firstChar == ',' && preLast != null && preLast == ',' && closers.isEmpty()) {
                run[0] = first.copy(text = first.text.substring(1))
            } else if (firstChar == ' ' && before.lastOrNull() == ' ') {
                run[0] = first.copy(text = first.text.substring(1))
            } else if (punctuationInQuote && closers.isNotEmpty() && (firstChar == '.' || firstChar == ',')) {
                removeTrailing(closers.length)
                if (!(firstChar == '.' && preLast != null && preLast in ".?!")) {
                    text += firstChar.toString()
                }
                text += closers
                run[0] = first.copy(text = first.text.substring(1))
            }
        }
        text = StyledText(text.runs + run)
    }

    /**
     * Prefix and suffix are only written when the piece is non-empty, so no stray separators
     * appear.
     */
    fun add(piece: String?, prefix: String, suffix: String = "", italic: Boolean = false, bold: Boolean = false) {
        if (!piece.isNullOrEmpty()) {
            add(prefix)
            add(piece, italic = italic, bold = bold)
            add(suffix)
        }
    }

    fun add(piece: StyledText?, prefix: String, suffix: String = "") {
        if (piece != null && !piece.isEmpty) {
            add(prefix)
            add(piece)
            add(suffix)
        }
    }

    fun addQuoted(s: String?, open: String = "\u201C", close: String = "\u201D"): CiteBuilder = apply {
        if (!s.isNullOrEmpty()) {
            add(open)
            add(s)
            add(close)
        }
    }

    /**
     * The period goes through the tidying: sentence("Is it?") leaves Is it? unchanged, and when
     * punctuationInQuote is set, a period after a closing quote moves inside it.
     */
    fun sentence(s: String) {
        add(s)
        add(".")
    }

    /**
     * Drops count characters from the end, working back across runs and discarding runs that
     * become empty, so the styling of the remaining runs is kept.
     */
    private fun removeTrailing(count: Int) {
        var runs = text.runs.toMutableList()
        var remaining = count
        while (remaining > 0 && runs.isNotEmpty()) {
            val last = runs.removeAt(runs.size - 1)
            val take = minOf(remaining, last.text.length)
            val kept = last.copy(text = last.text.dropLast(take))
            remaining -= take
            if (kept.text.isNotEmpty()) runs.add(kept)
        }
        text = StyledText(runs)
    }

    companion object {
        private fun splitClosingQuotes(s: String): Pair<String, String> {
            var i = s.length
            while (i > 0 && (s[i - 1] == '\u201D' || s[i - 1] == '\u2019')) i--
            return s.substring(0, i) to s.substring(i)
        }
    }
}

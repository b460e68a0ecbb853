package com.bradania.zotero.zotero

/**
 * Dependency-free inline-Markdown renderer, scoped to inline spans -- emphasis, inline code, and links.
 * Unsupported Markdown stays literal text.
 *
 * Operates on Unicode code points throughout (decode to IntArray, render by subrange, append a single
 * code point to carry through), so non-BMP characters are never split into surrogate pairs.
 */
object ThemeNoteHtmlMarkdown {

    /** Markdown with inline emphasis/code/links rendered to HTML. */
    fun inline(markdown: String): String {
        // Indices below are code-point positions, not UTF-16 char positions; every subrange passed
        // around indexes this array.
        val scalars = markdown.codePoints().toArray()
        return render(scalars, 0, scalars.size)
    }

    private fun text(s: IntArray, from: Int, to: Int): String =
        String(s, from, to - from)

    private fun render(s: IntArray, start: Int, end: Int): String {
        val out = StringBuilder()
        val buffer = StringBuilder()

        // Literal text collects in buffer and is escaped only here. It must be flushed before any
        // tag is appended, or text and tags would come out of source order.
        fun flush() {
            out.append(escape(buffer.toString()))
            buffer.setLength(0)
        }

        var i = start
        while (i < end) {
            val c = s[i]

            // Backslash escape (a backslash before punctuation renders that punctuation literally).
            if (c == '\\'.code && i + 1 < end && s[i + 1] in escapable) {
                // The escaped character goes into buffer, so it is still HTML-escaped on flush:
                // `\<` yields `&lt;`.
                buffer.appendCodePoint(s[i + 1])
                i += 2
                continue
            }

            // Inline code: a backtick run closed by a run of EXACTLY the same length.
            if (c == '`'.code) {
                var run = 0
                while (i + run < end && s[i + run] == '`'.code) run += 1
                val close = closingTicks(s, i + run, end, run)
                if (close != null) {
                    flush()
                    var inner = text(s, i + run, close)
                    // One surrounding space on each side is stripped.
                    if (inner.codePointCount(0, inner.length) >= 2 && inner.startsWith(" ") && inner.endsWith(" ")) {
                        inner = inner.substring(1, inner.length - 1)
                    }
                    out.append("<code>").append(escape(inner)).append("</code>")
                    i = close + run
                    continue
                }
                // An unclosed run is kept whole, so a shorter run inside it is never retried as an
                // opener.
                buffer.append(text(s, i, i + run))
                i += run
                continue
            }

            // Inline link [words](url); otherwise the `[` falls through as literal text.
            if (c == '['.code) {
                val link = linkAt(s, i, end)
                if (link != null) {
                    flush()
                    // Link words are rendered recursively, so emphasis and code inside them still
                    // apply.
                    out.append("<a href=\"").append(escape(link.url)).append("\">")
                        .append(render(s, link.wordsStart, link.wordsEnd)).append("</a>")
                    i = link.end
                    continue
                }
            }

            // Emphasis: `**strong**` / `__strong__` (2) or `*em*` / `_em_` (1).
            val isDelimiter = c == '*'.code || c == '_'.code
            if (isDelimiter) {
                val isStrong = i + 1 < end && s[i + 1] == c
                val n = if (isStrong) 2 else 1
                // [start] is passed so the intra-word check never looks before this subrange.
                val close = closingDelimiter(s, start, end, i, c, n)
                if (close != null) {
                    flush()
                    val tag = if (isStrong) "strong" else "em"
                    out.append("<").append(tag).append(">")
                        .append(render(s, i + n, close))
                        .append("</").append(tag).append(">")
                    i = close + n
                } else {
                    // Unmatched: emit the (possibly doubled) delimiter literally.
                    buffer.append(text(s, i, i + n))
                    i += n
                }
                continue
            }

            buffer.appendCodePoint(c)
            i += 1
        }

        flush()
        return out.toString()
    }

    private class Link(val wordsStart: Int, val wordsEnd: Int, val url: String, val end: Int)

    /** An inline link `[words](url)`, or null if `[` is not followed by a balanced `](url)`. */
    private fun linkAt(s: IntArray, start: Int, end: Int): Link? {
        var bracketClose: Int? = null
        var depth = 0
        var i = start
        while (i < end) {
            val c = s[i]
            // Skipping two keeps an escaped bracket out of the depth count; stepping past end just
            // ends the loop.
            if (c == '\\'.code) { i += 2; continue }
            if (c == '['.code) depth += 1
            if (c == ']'.code) {
                depth -= 1
                if (depth == 0) { bracketClose = i; break }
            }
            i += 1
        }
        val close = bracketClose ?: return null
        /**
         * Rejects empty words `[]`, and a `]` not directly followed by `(`.
         */
        if (close <= start + 1 || close + 1 >= end || s[close + 1] != '('.code) return null

        var j = close + 2
        var parenDepth = 0
        val url = StringBuilder()
        while (j < end) {
            val c = s[j]
            // Any whitespace before the closing paren means this is not a link at all.
            if (c == ' '.code || c == '\t'.code || c == '\n'.code) return null
            if (c == '('.code) parenDepth += 1
            if (c == ')'.code) {
                // Balanced parens stay in the URL: `[x](f(1))` gives url f(1).
                if (parenDepth == 0) break
                parenDepth -= 1
            }
            url.appendCodePoint(c)
            j += 1
        }
        if (j >= end || url.isEmpty() || hasScriptScheme(url.toString())) return null
        /**
         * Words exclude both brackets; end is one past the closing paren.
         */
        return Link(start + 1, close, url.toString(), j + 1)
    }

    /** True when [url] would run as script or inline content (`javascript:`, `vbscript:`, `data:`) in an href. */
    private fun hasScriptScheme(url: String): Boolean {
        // Tabs and newlines are dropped anywhere and leading controls or spaces trimmed, as URL
        // parsing does, so `java\rscript:` or a leading space still matches.
        val normalized = url.filter { it != '\t' && it != '\n' && it != '\r' }
            .trimStart { it <= ' ' }
        val colon = normalized.indexOf(':')
        // No colon, or a leading colon, means there is no scheme.
        if (colon <= 0) return false
        val scheme = normalized.substring(0, colon).lowercase()
        return scheme == "javascript" || scheme == "vbscript" || scheme == "data"
    }

    /** Start of a closing run of exactly [n] backticks, or null if the code span never closes. */
    private fun closingTicks(s: IntArray, from: Int, end: Int, n: Int): Int? {
        var k = from
        while (k < end) {
            if (s[k] == '`'.code) {
                var run = 0
                while (k + run < end && s[k + run] == '`'.code) run += 1
                // Only an exact-length run closes; longer or shorter runs are skipped whole, never
                // split.
                if (run == n) return k
                k += run
            } else {
                k += 1
            }
        }
        return null
    }

    /**
     * Code points above the BMP are never whitespace here, since toChar() would truncate them.
     */
    private fun isSpace(c: Int): Boolean = c <= 0xFFFF && c.toChar().isWhitespace()

    /**
     * Start of a closing run of [n] copies of [c] (scans ahead skipping `\\`-escapes, stopping at an
     * intervening `` ` ``, so `*a _b* c_` still closes; keeps the no-whitespace-before-close guard).
     */
    private fun closingDelimiter(
        s: IntArray, start: Int, end: Int, open: Int, c: Int, n: Int,
    ): Int? {
        // Opener must be followed by a non-space (the content isn't empty/whitespace-edged).
        val first = open + n
        // For n == 2 a third delimiter (`***`) also rejects the opener.
        if (first >= end || isSpace(s[first]) || s[first] == c) return null
        // `_` is intra-word, so `foo_bar_baz` stays literal; `*` may emphasize mid-word.
        if (c == '_'.code && open > start && isWord(s[open - 1])) return null
        var j = first + 1
        while (j + n <= end) {
            val ch = s[j]
            if (ch == '\\'.code) { j += 2; continue }      // escaped content char, not a close
            if (ch == '`'.code) return null                // an intervening code span fails the emphasis
            var match = true
            for (k in 0 until n) {
                if (j + k >= end || s[j + k] != c) { match = false; break }
            }
            // A run longer than the opener is not a simple same-length close.
            val more = j + n < end && s[j + n] == c
            if (match) {
                val notSpaceBefore = !isSpace(s[j - 1])
                // A single delimiter cannot close on one half of a doubled run, whichever side the
                // other half is on.
                val noMixed = !(n == 1 && more) && !((n == 1 && s[j - 1] == c))
                // A closing `_` followed by a word character is intra-word, so it is not a close.
                val noIntraWord = !(c == '_'.code && j + n < end && isWord(s[j + n]))
                if (notSpaceBefore && noMixed && noIntraWord) return j
            }
            j += 1
        }
        return null
    }

    /** A code point is a word character if its Unicode category is a letter, mark, or number (types 1..11). */
    private fun isWord(c: Int): Boolean {
        // Types 1..11 are Character's letter, mark and number categories; connector punctuation
        // such as `_` is not a word character.
        val t = Character.getType(c).toByte()
        return t in 1..11
    }

    /** HTML-escape text: `&` -> `&amp;`, `<` -> `&lt;`, `>` -> `&gt;`, `"` -> `&quot;`. `&` is replaced FIRST. */
    fun escape(s: String): String {
        // & must go first, or the `&` of each new entity would be escaped again.
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")
    }

    // JavaScript encodeURIComponent: keep unreserved A-Za-z0-9 - _ . ! ~ * ' ( ) unescaped, percent-encode
    // every other byte (including the UTF-8 bytes of non-ASCII) as uppercase %XX.
    private const val UNRESERVED = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789-_.!~*'()"

    /** JavaScript encodeURIComponent, byte-for-byte (keeps unreserved `-_.!~*'()`; `%XX` in uppercase). */
    fun encodeURIComponent(s: String): String {
        val result = StringBuilder()
        for (b in s.toByteArray(Charsets.UTF_8)) {
            // Kotlin bytes are signed; masking maps 0xC3 from -61 back to 195.
            val v = b.toInt() and 0xFF
            // For example, "é" becomes %C3%A9, a space becomes %20, and `~` stays as is.
            if (v < 128 && UNRESERVED.indexOf(v.toChar()) >= 0) {
                result.append(v.toChar())
            } else {
                result.append('%').append(HEX[v shr 4]).append(HEX[v and 0xF])
            }
        }
        return result.toString()
    }

    private val HEX = "0123456789ABCDEF".toCharArray()

    // Punctuation that may be backslash-escaped: \ ` * _ { } [ ] ( ) # + - . ! | < > ~ " '
    private val escapable = "\\`*_{}[]()#+-.!|<>~\"'".codePoints().toArray().toSet()
}

/*
 * A small HTML reader that builds a tree of nodes in two steps. tokenize turns markup into start,
 * end and text tokens, drops comments, doctype, processing instructions and script/style bodies,
 * and decodes entities in text and attribute values. parse then replays those tokens on a stack of
 * open nodes under a "#root" node. It closes p, li, td/th and tr implicitly when a new one opens,
 * and never opens void elements. Whitespace is collapsed outside pre, and Node.rawText flattens
 * any subtree back to plain text.
 */
package com.bradania.zotero.zotero

import java.math.BigInteger

internal object ThemeNoteHtmlTree {
    /**
     * A node is either an element or a text node named "#text"; only text nodes use text, and only
     * elements get children.
     */
    internal class Node(
        val name: String,
        val attributes: Map<String, String> = emptyMap(),
        var text: String = "",
    ) {
        val children = ArrayList<Node>()

        val isText: Boolean get() = name == "#text"

        /**
         * Built recursively, ignoring attributes and tag names. For example, a p holding "a", a br
         * and "b" yields "a\nb".
         */
        val rawText: String
            get() {
                if (isText) return text
                if (name == "br") return "\n"
                val sb = StringBuilder()
                for (child in children) sb.append(child.rawText)
                return sb.toString()
            }
    }

    /**
     * These are added to their parent but never pushed on the stack, so they get no children; a
     * matching end tag finds nothing open and is ignored.
     */
    private val voidElements = setOf(
        "area", "base", "br", "col", "embed", "hr", "img", "input", "link", "meta",
        "param", "source", "track", "wbr",
    )

    /** Block-level elements that implicitly close an open <p>. */
    private val closesParagraph = setOf(
        "address", "article", "aside", "blockquote", "details", "div", "dl",
        "fieldset", "figcaption", "figure", "footer", "form", "h1", "h2", "h3",
        "h4", "h5", "h6", "header", "hr", "main", "nav", "ol", "p", "pre",
        "section", "table", "ul",
    )

    /** Elements that stop the search for an open <p> to close. */
    private val scopeBoundaries = setOf(
        "#root", "html", "body", "blockquote", "div", "li", "td", "th", "table", "ul",
        "ol", "section", "article",
    )

    /** Parses body content into the tree under a synthetic "#root" node. */
    fun parse(html: String): Node {
        val root = Node("#root")
        // The stack holds open elements with root at index 0, which is never popped. stack.last()
        // is always the parent for new nodes.
        val stack = arrayListOf(root)
        // Counts pre elements currently on the stack; pop keeps it in step whenever one is
        // removed.
        var preDepth = 0

        // Removes every element at index to and above. For example, with stack [root, div, p,
        // span], pop(2) leaves [root, div].
        fun pop(to: Int) {
            while (stack.size > to) if (stack.removeAt(stack.lastIndex).name == "pre") preDepth--
        }

        /** Closes the innermost open [targets] element before any [scope] boundary. */
        fun closeInScope(targets: Set<String>, scope: Set<String>) {
            // Walks from the innermost element outward. The target test runs before the scope
            // test, and reaching root closes nothing. Opening a div with stack [root, div, p,
            // span] finds p at index 2 and pops p and span.
            for (i in stack.indices.reversed()) {
                if (i == 0) return
                val name = stack[i].name
                if (name in targets) {
                    pop(i)
                    return
                }
                if (name in scope) return
            }
        }

        fun addText(raw: String) {
            if (raw.isEmpty()) return
            val parent = stack.last()
            // Inside pre the text is kept as is; elsewhere each whitespace run becomes one space.
            val chunk = if (preDepth > 0) raw else collapseWhitespace(raw)
            val last = parent.children.lastOrNull()
            // Adjacent text tokens (for example, around a skipped comment) merge into one node.
            // Each chunk was collapsed on its own, so the joined text gets another pass outside
            // pre.
            if (last != null && last.isText) {
                last.text += chunk
                if (preDepth == 0) last.text = with(ThemeNoteHtml) { last.text.collapseSpaces() }
            } else {
                parent.children.add(Node("#text", text = chunk))
            }
        }

        for (token in tokenize(html)) when (token) {
            is Token.Text -> addText(token.text)

            is Token.Start -> {
                val name = token.name
                // Closing happens before the new node is attached, so "<li>a<li>b" gives two
                // sibling li elements instead of nesting.
                if (name in closesParagraph) closeInScope(setOf("p"), scopeBoundaries)
                if (name == "li") closeInScope(setOf("li"), setOf("ul", "ol", "#root"))
                if (name == "td" || name == "th") closeInScope(setOf("td", "th"), setOf("tr", "table", "#root"))
                if (name == "tr") closeInScope(setOf("tr"), setOf("table", "#root"))

                val node = Node(name, token.attributes)
                stack.last().children.add(node)
                // A self-closing slash on a non-void tag still makes it an empty leaf, so
                // "<div/>x" puts x beside the div, not inside it.
                if (name !in voidElements && !token.selfClosing) {
                    stack.add(node)
                    if (name == "pre") preDepth++
                }
            }

            is Token.End -> {
                // The nearest open element of the same name is closed along with everything opened
                // inside it. An unmatched end tag gives -1 and is ignored, and index 0 (root) is
                // never closed.
                val index = stack.indexOfLast { it.name == token.name }
                if (index > 0) pop(index)
            }
        }
        return root
    }

    /** Turns each run of HTML whitespace (including no-break space) into a single space. */
    private fun collapseWhitespace(s: String): String {
        val sb = StringBuilder(s.length)
        var inSpace = false
        for (c in s) {
            // No-break space counts as whitespace here. Entities are decoded during tokenizing, so
            // an `&nbsp;` outside <pre> also collapses into a single space.
            if (c == '\t' || c == '\n' || c == '\u000C' || c == '\r' || c == ' ' || c == '\u00A0') {
                if (!inSpace) sb.append(' ')
                inSpace = true
            } else {
                sb.append(c)
                inSpace = false
            }
        }
        return sb.toString()
    }

    sealed interface Token {
        data class Start(val name: String, val attributes: Map<String, String>, val selfClosing: Boolean) : Token
        data class End(val name: String) : Token
        data class Text(val text: String) : Token
    }

    /**
     * Splits markup into tags and text, skipping comments / doctype / processing
     * instructions. `<script>`/`<style>` contents are dropped (raw, up to their end tag).
     */
    fun tokenize(html: String): List<Token> {
        val tokens = ArrayList<Token>()
        val text = StringBuilder()

        fun flushText() {
            if (text.isEmpty()) return
            tokens.add(Token.Text(decodeEntities(text.toString())))
            text.setLength(0)
        }

        var i = 0
        val length = html.length
        while (i < length) {
            if (html[i] != '<') {
                text.append(html[i])
                i++
                continue
            }
            // Comments and bang/question constructs are checked before tags, and any pending text
            // is emitted before skipping them.
            markupEnd(html, i)?.let {
                flushText(); i = it; continue
            }
            val tag = tagAt(html, i)
            // A '<' not followed by a letter or "/letter" stays literal text, as in "a < b".
            if (tag == null) {
                text.append(html[i])
                i++
                continue
            }
            flushText()
            i = tag.end
            if (tag.isEnd) {
                tokens.add(Token.End(tag.name))
            } else {
                tokens.add(Token.Start(tag.name, tag.attributes, tag.selfClosing))
                if (tag.name == "script" || tag.name == "style") {
                    // Jumps to the start of the closing tag, which the next pass reads as an End
                    // token. The match is case-insensitive, and a missing end tag drops the rest
                    // of the input.
                    i = indexOf("</${tag.name}", html, i) ?: length
                }
            }
        }
        flushText()
        return tokens
    }

    class Tag(
        val name: String,
        val isEnd: Boolean,
        val selfClosing: Boolean,
        val attributes: Map<String, String>,
        val end: Int,
    )

    fun markupEnd(s: String, at: Int): Int? {
        if (at + 1 >= s.length || s[at] != '<') return null
        return when {
            // Returns the index just past the construct, or the input length when it is
            // unterminated. For example, "<!--x-->y" returns the index of y.
            startsAt("<!--", s, at) -> indexOf("-->", s, at + 4)?.plus(3) ?: s.length
            s[at + 1] == '!' || s[at + 1] == '?' -> indexOf(">", s, at + 2)?.plus(1) ?: s.length
            else -> null
        }
    }

    /** Parses `<name attr="v" />` / `</name>` at [at]; null when it isn't a real tag. */
    fun tagAt(s: String, at: Int): Tag? {
        val length = s.length
        if (at + 1 >= length || s[at] != '<') return null
        var p = at + 1
        val isEnd = s[p] == '/'
        if (isEnd) p++
        if (p >= length || !isNameStart(s[p])) return null

        // The name runs until whitespace, '>' or '/', and is lowercased, so "<DIV>" gives "div".
        val name = buildString {
            while (p < length && !isSpace(s[p]) && s[p] != '>' && s[p] != '/') {
                append(lower(s[p]))
                p++
            }
        }
        // End tags keep no attributes; anything up to the next '>' is skipped.
        if (isEnd) return Tag(name, isEnd = true, selfClosing = false, emptyMap(), indexOf(">", s, p)?.plus(1) ?: length)

        val attributes = LinkedHashMap<String, String>()
        var selfClosing = false
        while (p < length && s[p] != '>') {
            when {
                isSpace(s[p]) -> p++
                s[p] == '/' -> {
                    p++
                    selfClosing = p < length && s[p] == '>'
                }
                else -> {
                    val start = p
                    val key = buildString {
                        // A slash ends a key only when '>' follows, so "a/b" stays one key.
                        while (p < length && !isSpace(s[p]) && s[p] != '=' && s[p] != '>' &&
                            !(s[p] == '/' && p + 1 < length && s[p + 1] == '>')
                        ) {
                            append(lower(s[p])); p++
                        }
                    }
                    while (p < length && isSpace(s[p])) p++
                    val value = buildString {
                        if (p < length && s[p] == '=') {
                            p++
                            while (p < length && isSpace(s[p])) p++
                            if (p < length && (s[p] == '"' || s[p] == '\'')) {
                                val quote = s[p]; p++
                                while (p < length && s[p] != quote) { append(s[p]); p++ }
                                // If the quote is unterminated, p passes the end; the final minOf
                                // clamps the returned end to the input length.
                                p++ // closing quote
                            } else {
                                while (p < length && !isSpace(s[p]) && s[p] != '>') { append(s[p]); p++ }
                            }
                        }
                    }
                    // A duplicate attribute keeps its first value, and a name with no '=' gets an
                    // empty value.
                    if (key.isNotEmpty() && key !in attributes) attributes[key] = decodeEntities(value)
                    // An empty key means the scan stopped on '=' without consuming a name. If
                    // nothing was consumed at all, the extra step keeps the loop moving.
                    if (p == start) p++
                }
            }
        }
        // end is the index just past '>', so tokenize resumes right after the tag.
        return Tag(name, isEnd = false, selfClosing = selfClosing, attributes, end = minOf(p + 1, length))
    }

    private fun isNameStart(c: Char) = c in 'a'..'z' || c in 'A'..'Z'

    private fun isSpace(c: Char) = c == ' ' || c == '\t' || c == '\n' || c == '\r' || c == '\u000C'

    /** ASCII-only lowercasing. */
    private fun lower(c: Char) = if (c in 'A'..'Z') c + 32 else c

    /**
     * Matching lowercases only the searched text, so literal must be lowercase. Returns null when
     * there is no match.
     */
    fun indexOf(literal: String, s: String, from: Int): Int? {
        for (i in from until s.length) if (startsAt(literal, s, i)) return i
        return null
    }

    private fun startsAt(literal: String, html: String, i: Int): Boolean {
        if (i + literal.length > html.length) return false
        for (j in literal.indices) if (lower(html[i + j]) != literal[j]) return false
        return true
    }

    /** Decodes numeric (`&#65;` / `&#x41;`) and common named HTML entities. */
    fun decodeEntities(s: String): String {
        // Strings with no '&' are returned unchanged.
        if ('&' !in s) return s
        // Works on code points so characters outside the BMP are copied whole by appendCodePoint.
        val cps = s.codePoints().toArray()
        val out = StringBuilder(s.length)
        var i = 0
        while (i < cps.size) {
            // Looks for a ';' within 33 code points after '&', so entity names longer than 32
            // characters stay literal text. For example, "&amp;" has its semicolon at i+4 and name
            // "amp".
            val semicolon = if (cps[i] != '&'.code) -1
            else (i + 1 until minOf(cps.size, i + 34)).firstOrNull { cps[it] == ';'.code } ?: -1
            val decoded = if (semicolon < 0) null else {
                // The entity name is the text between '&' and ';'; for "&amp;" that is "amp".
                val name = String(cps, i + 1, semicolon - i - 1)
                when {
                    // For example, "&#x41;" becomes numeric("41", 16), which gives "A".
                    name.startsWith("#x") || name.startsWith("#X") -> numeric(name.substring(2), radix = 16)
                    name.startsWith("#") -> numeric(name.substring(1), radix = 10)
                    else -> namedEntities[name]
                }
            }
            // On an unknown or invalid entity only the '&' is copied, and scanning resumes after
            // it, so "&foo;" stays literal.
            if (decoded != null) {
                out.append(decoded)
                i = semicolon + 1
            } else {
                out.appendCodePoint(cps[i])
                i++
            }
        }
        return out.toString()
    }

    private fun numeric(digits: String, radix: Int): String? {
        var body = digits
        var hadSign = false
        // A single '+' or '-' is stripped, so "&#+65;" decodes like "&#65;".
        if (body.startsWith("+")) body = body.substring(1)
        else if (body.startsWith("-")) { body = body.substring(1); hadSign = true }
        val isDigit: (Char) -> Boolean = if (radix == 16) ::isHexDigit else ::isDecimalDigit
        // An empty body or any non-digit for the radix makes the entity stay literal.
        if (body.isEmpty() || !body.all(isDigit)) return null
        // A leading '-' is only accepted for zero; values wider than 32 bits, surrogates
        // and anything beyond U+10FFFF are rejected. BigInteger avoids overflow on long inputs.
        val value = BigInteger(body, radix)
        if (hadSign && value.signum() != 0) return null
        if (value.bitLength() > 32) return null
        val code = value.toLong()
        if (code in 0xD800..0xDFFF || code > 0x10FFFF) return null
        return String(Character.toChars(code.toInt()))
    }

    private fun isHexDigit(c: Char) = c in '0'..'9' || c in 'a'..'f' || c in 'A'..'F'

    private fun isDecimalDigit(c: Char) = c in '0'..'9'

    /**
     * Lookup is case-sensitive: "Prime" and "prime" differ, and "&AMP;" stays literal.
     */
    private val namedEntities = mapOf(
        "amp" to "&", "lt" to "<", "gt" to ">", "quot" to "\"", "apos" to "'",
        "nbsp" to "\u00A0", "ndash" to "–", "mdash" to "—", "hellip" to "…",
        "lsquo" to "‘", "rsquo" to "’", "ldquo" to "“", "rdquo" to "”",
        "laquo" to "«", "raquo" to "»", "copy" to "©", "reg" to "®",
        "trade" to "™", "deg" to "°", "middot" to "·", "bull" to "•",
        "times" to "×", "divide" to "÷", "plusmn" to "±", "minus" to "\u2212",
        "le" to "≤", "ge" to "≥", "ne" to "≠", "thinsp" to "\u2009",
        "ensp" to "\u2002", "emsp" to "\u2003", "zwj" to "\u200D", "zwnj" to "\u200C",
        "shy" to "\u00AD", "euro" to "€", "pound" to "£", "yen" to "¥",
        "cent" to "¢", "sect" to "§", "para" to "¶", "prime" to "′",
        "Prime" to "″", "alpha" to "α", "beta" to "β", "gamma" to "γ",
        "delta" to "δ", "mu" to "\u03BC", "pi" to "π", "sigma" to "σ",
        "lambda" to "λ", "micro" to "\u00B5", "sup2" to "²", "sup3" to "³",
        "frac12" to "½",
    )
}

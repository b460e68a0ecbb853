/*
 * Turns the HTML produced by a citation style into StyledText. entries finds each csl-entry div
 * with balanced nesting and hands it to entry, which removes the numbering margin and calls parse.
 * If no such div is found, the whole input is parsed as one text. parse buffers plain text and, at
 * each tag, flushes a run styled by the current italic, bold, superscript and skip counters. It
 * then collapses and trims whitespace over the finished runs.
 */
package com.bradania.zotero.cite.styles

/**
 * Conversion de la sortie HTML d'un style de citation en [StyledText] : balises traduites en
 * styles (italique, gras, exposant), entités décodées.
 */
object CiteHTML {

    /** `csl-left-margin` : la marge de numérotation d'une entrée. */
    private val leftMargin = Regex("""<div[^>]*class="csl-left-margin"[^>]*>.*?</div>""")

    /**
     * Matches only the opening tag of an entry, while divTag matches every opening or closing div
     * so that entryBlocks can track nesting depth.
     */
    private val entryOpen = Regex("""<div[^>]*class="csl-entry"[^>]*>""")
    private val divTag = Regex("""</?div\b[^>]*>""")

    // --- Découpage en entrées ---------------------------------------------------------------

    /** Les entrées de la bibliographie. */
    fun entries(html: String): List<StyledText> {
        val blocks = entryBlocks(html)
        // No closed csl-entry div was found, so the whole input is treated as a single entry, or
        // as nothing if it parses to empty text.
        if (blocks.isEmpty()) {
            val whole = parse(html)
            return if (whole.isEmpty) emptyList() else listOf(whole)
        }
        return blocks.map(::entry)
    }

    /** Une entrée, sans la pastille de numérotation. */
    fun entry(html: String): StyledText {
        // Only the first margin div is removed. The lazy match stops at the first </div>, and
        // because `.` does not match line breaks, the margin div must sit on one line.
        val stripped = leftMargin.find(html)?.let { html.removeRange(it.range) } ?: html
        return trimmed(parse(stripped))
    }

    /** La première entrée, ou un texte vide. */
    fun firstEntry(html: String): StyledText =
        entries(html).firstOrNull() ?: StyledText()

    /** Contenu interne des `div` `csl-entry`, à profondeur équilibrée. */
    private fun entryBlocks(html: String): List<String> {
        val blocks = mutableListOf<String>()
        var cursor = 0
        while (true) {
            val open = entryOpen.find(html, cursor) ?: break
            // Example: for `<div class="csl-entry">a<div>b</div></div>` the depth goes 1, 2, 1, 0,
            // and the block kept is `a<div>b</div>`.
            var depth = 1
            var position = open.range.last + 1
            var close: IntRange? = null
            while (depth > 0) {
                val tag = divTag.find(html, position) ?: break
                if (tag.value.startsWith("</")) depth-- else depth++
                position = tag.range.last + 1
                if (depth == 0) close = tag.range
            }
            // If the div tags run out before the depth returns to zero, this entry and everything
            // after it are dropped.
            val end = close ?: break
            blocks.add(html.substring(open.range.last + 1, end.first))
            cursor = end.last + 1
        }
        return blocks
    }

    // --- Analyse du balisage ----------------------------------------------------------------

    /** Texte riche : le balisage HTML ramené aux styles de [StyledText]. */
    fun parse(html: String): StyledText {
        var result = StyledText()
        var italic = 0
        var bold = 0
        var sup = 0
        // While skip is above zero, flush discards buffered text, which hides the content of spans
        // with class z3988.
        var skip = 0
        val stack = ArrayList<Span>()
        val buffer = StringBuilder()

        // flush runs before the current tag is applied, so each run takes the styles that were in
        // force before that tag.
        fun flush() {
            if (buffer.isNotEmpty() && skip == 0) {
                result = result.plus(
                    StyledText(
                        decodeEntities(buffer.toString()),
                        italic > 0,
                        bold > 0,
                        sup > 0,
                    ),
                )
            }
            buffer.setLength(0)
        }

        var i = 0
        while (i < html.length) {
            if (html[i] != '<') {
                buffer.append(html[i])
                i++
                continue
            }
            val close = html.indexOf('>', i)
            // A '<' with no later '>' is kept as literal text.
            if (close < 0) {
                buffer.append(html[i])
                i++
                continue
            }
            flush()
            val tag = html.substring(i + 1, close)
            val lower = tag.lowercase()
            // For an opening tag, the name is its first word. For a closing tag, everything after
            // the slash is trimmed and used as the name, so a closing tag that carries attributes
            // matches no case.
            val name = lower.split(' ', '\n', '\t').firstOrNull { it.isNotEmpty() } ?: ""
            val isClosing = lower.startsWith("/")
            val tagName = if (isClosing) lower.substring(1).trim() else name

            // Any other tag is dropped while the text around it is kept.
            when (tagName) {
                "i", "em" -> if (isClosing) italic-- else italic++
                "b", "strong" -> if (isClosing) bold-- else bold++
                "sup" -> if (isClosing) sup-- else sup++
                // Un saut de ligne vaut une espace.
                "br" -> buffer.append(' ')
                "span" -> if (isClosing) {
                    // A closing span pops the most recent Span and lowers exactly the counters
                    // that span raised. A closing span with an empty stack changes nothing.
                    stack.removeLastOrNull()?.let {
                        if (it.italic) italic--
                        if (it.bold) bold--
                        if (it.sup) sup--
                        if (it.skip) skip--
                    }
                } else {
                    // Removing spaces lets "font-style: italic" match. Because the tag was
                    // lower-cased, the class check for z3988 ignores case.
                    val cleaned = lower.replace(" ", "")
                    val open = Span(
                        italic = cleaned.contains("font-style:italic"),
                        bold = cleaned.contains("font-weight:bold"),
                        sup = cleaned.contains("vertical-align:sup"),
                        skip = cleaned.contains("class=\"z3988\""),
                    )
                    if (open.italic) italic++
                    if (open.bold) bold++
                    if (open.sup) sup++
                    if (open.skip) skip++
                    stack.add(open)
                }
            }
            // Équilibre de sécurité : une balise orpheline ne doit jamais fausser la suite.
            italic = maxOf(italic, 0)
            bold = maxOf(bold, 0)
            sup = maxOf(sup, 0)
            skip = maxOf(skip, 0)
            i = close + 1
        }
        flush()
        // Collapsing after all runs are built lets spaces merge across run boundaries.
        return collapseWhitespace(result)
    }

    /**
     * Records which counters an opening span raised, so that its closing tag can undo only those.
     */
    private class Span(
        val italic: Boolean,
        val bold: Boolean,
        val sup: Boolean,
        val skip: Boolean,
    )

    // --- Entités HTML -----------------------------------------------------------------------

    /** Décodage des entités : HTML nommées usuelles et références numériques. */
    fun decodeEntities(s: String): String {
        if ('&' !in s) return s
        val builder = StringBuilder(s.length)
        var i = 0
        while (i < s.length) {
            if (s[i] == '&') {
                // Une entité valable tient largement dans les 12 caractères suivants.
                val candidate = s.substring(i, minOf(s.length, i + 12))
                val end = candidate.indexOf(';')
                if (end >= 0) {
                    val body = candidate.substring(1, end)
                    val decoded = decode(body)
                    if (decoded != null) {
                        builder.append(decoded)
                        i += end + 1
                        continue
                    }
                }
            }
            builder.append(s[i])
            i++
        }
        return builder.toString()
    }

    private fun decode(entity: String): String? = when (entity) {
        "amp" -> "&"
        "lt" -> "<"
        "gt" -> ">"
        "quot" -> "\""
        "apos" -> "'"
        "nbsp" -> "\u00A0"
        "ndash" -> "–"
        "mdash" -> "—"
        "hellip" -> "…"
        "lsquo" -> "‘"
        "rsquo" -> "’"
        "ldquo" -> "“"
        "rdquo" -> "”"
        else -> {
            val code = when {
                entity.startsWith("#x") || entity.startsWith("#X") ->
                    entity.substring(2).toLongOrNull(16)
                entity.startsWith("#") -> entity.substring(1).toLongOrNull()
                else -> null
            }
            // Rejecting values above 0x10FFFF and surrogate values keeps Character.toChars from
            // throwing; "&#xD800;" therefore stays literal. A negative number parsed from "#-5" is
            // rejected the same way.
            code?.takeIf { it in 0L..0x10FFFFL && it !in 0xD800L..0xDFFFL }
                ?.let { String(Character.toChars(it.toInt())) }
        }
    }

    /**
     * Espaces consécutifs (espace, tabulation, retour à la ligne) ramenés à une seule espace.
     */
    private fun collapseWhitespace(text: StyledText): StyledText {
        val runs = mutableListOf<StyledText.Run>()
        // previousSpace carries across runs, so a space at the end of one run suppresses a leading
        // space in the next. A run may therefore end up empty in the middle of the text.
        var previousSpace = true // élague l'espace de tête
        text.runs.forEach { run ->
            val builder = StringBuilder()
            run.text.forEach { c ->
                if (c == ' ' || c == '\n' || c == '\t' || c == '\r') {
                    if (!previousSpace) builder.append(' ')
                    previousSpace = true
                } else {
                    builder.append(c)
                    previousSpace = false
                }
            }
            runs.add(run.copy(text = builder.toString()))
        }
        return trimmed(StyledText(runs))
    }

    private fun trimmed(text: StyledText): StyledText {
        val runs = text.runs.toMutableList()
        // This loops because removing an emptied first run exposes the next run, which may also
        // begin with spaces. Only plain spaces are trimmed, not non-breaking ones.
        while (runs.isNotEmpty() && runs[0].text.startsWith(" ")) {
            runs[0] = runs[0].copy(text = runs[0].text.trimStart(' '))
            if (runs[0].text.isEmpty()) runs.removeAt(0)
        }
        while (runs.isNotEmpty() && runs[runs.size - 1].text.endsWith(" ")) {
            val last = runs.size - 1
            runs[last] = runs[last].copy(text = runs[last].text.trimEnd(' '))
            if (runs[last].text.isEmpty()) runs.removeAt(last)
        }
        return StyledText(runs)
    }
}

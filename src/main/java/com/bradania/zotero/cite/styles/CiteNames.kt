package com.bradania.zotero.cite.styles

/**
 * Renders an item's contributor list to a [StyledText], honoring `et-al-*` truncation.
 */
object CiteNames {

    /**
     * @param names the item's contributors for one CSL variable, in order.
     * @param style the resolved `<name-part>` / `<names>` formatting for the current context.
     */
    fun format(names: List<CiteItem.Name>, style: CiteNameStyle): StyledText {
        if (names.isEmpty()) return StyledText()

        // ---- decide the rendered subset and whether truncation is active ----
        val truncate = style.etAlMin?.let { names.size >= it } == true && style.etAlUseFirst < names.size

        val rendered: List<CiteItem.Name>
        val trailing: CiteItem.Name?
        if (truncate) {
            rendered = names.take(style.etAlUseFirst)
            trailing = if (style.etAlUseLast && names.size > style.etAlUseFirst + 1) names.last() else null
        } else {
            rendered = names
            trailing = null
        }

        // ---- format each name part ----
        val parts = rendered.mapIndexed { i, n ->
            one(n, style, inverted = style.inverted == CiteNameStyle.Inversion.ALL ||
                (style.inverted == CiteNameStyle.Inversion.FIRST && i == 0))
        }

        val out = StyledText()
        if (!truncate) {
            return when {
                parts.size == 1 -> out.plus(parts[0])
                else -> {
                    val last = parts.last()
                    val rest = parts.dropLast(1)
                    val joined = rest.joinToString(style.delimiter)
                    when {
                        style.and == null -> out.plus(joined + style.delimiter + last)
                        else -> {
                            val lastDelim = when (style.delimiterPrecedesLast) {
                                CiteNameStyle.Precedes.ALWAYS -> style.delimiter.trim()
                                CiteNameStyle.Precedes.NEVER -> ""
                                CiteNameStyle.Precedes.CONTEXTUAL -> if (parts.size > 2) style.delimiter.trim() else ""
                            }
                            out.plus(joined + lastDelim + " " + style.and + " " + last)
                        }
                    }
                }
            }
        }

        // truncated list: the rendered parts joined by the delimiter…
        val joined = out.plus(parts.joinToString(style.delimiter))
        if (trailing != null) {
            // …then delimiter + the trailing last name (no et-al term).
            val lastText = one(trailing, style, inverted = style.inverted == CiteNameStyle.Inversion.ALL)
            return joined.plus(style.delimiter + "" + lastText)
        }
        // …then the separator per delimiter-precedes-et-al, and the et-al term.
        val lead = when (style.delimiterPrecedesEtAl) {
            CiteNameStyle.Precedes.ALWAYS -> style.delimiter
            CiteNameStyle.Precedes.NEVER -> if (CiteText.startsWithLetterLikeLatin(style.etAl)) " " else ""
            CiteNameStyle.Precedes.CONTEXTUAL -> when {
                parts.size > 1 -> style.delimiter
                CiteText.startsWithLetterLikeLatin(style.etAl) -> " "
                else -> ""
            }
        }
        return joined.plus(lead).plus(StyledText(style.etAl, italic = style.etAlItalic))
    }

    /**
     * One formatted name (before truncation). Order follows the per-name `inverted` flag.
     * Literals render verbatim, uppercased when [CiteNameStyle.uppercaseFamily] is set and they
     * contain Latin-like letters.
     * CJK personal names render family then given without a space (family only in short form),
     * never inverted.
     */
    fun one(name: CiteItem.Name, style: CiteNameStyle, inverted: Boolean): String {
        val literal = name.literal
        if (literal != null) {
            return if (style.uppercaseFamily && CiteText.hasRomanesque(literal)) literal.uppercase() else literal
        }
        var family = name.family.orEmpty()
        val given = name.given?.let { CiteText.clean(it) }
        if (name.isCJKOrder) return if (style.short) family else family + (given.orEmpty())
        if (style.uppercaseFamily) family = family.uppercase()
        // The short form renders the family name only.
        if (style.short) return family
        if (given == null) return family
        val initWith = style.initialize
        val g = when {
            initWith != null -> initials(given, initWith, style.hyphenInitials)
            else -> given
        }
        if (g.isEmpty()) return family
        return when {
            inverted -> family + style.sortSeparator + g
            else -> g + " " + family
        }
    }

    /**
     * Given names → initials, appending [terminator] after each initial.
     *  - Each whitespace-separated token is split at hyphens; a part starting with an uppercase
     *    letter shrinks to that letter and gets the terminator, other parts stay as written:
     *    `Vinter-Versaevel` → `V.-V.`, `GianLouis` → `G.`.
     *  - With `hyphen=false` the hyphen is replaced by a space (`"John-Paul"` → `"J. P."` with `". "`).
     *  - Names not starting with a Latin-like letter are returned unchanged.
     */
    fun initials(given: String, terminator: String, hyphen: Boolean): String {
        if (!CiteText.startsWithLetterLikeLatin(given)) return given
        val g = if (hyphen) given else given.replace("-", " ")
        val term = terminator.trimEnd()
        val out = g.split(" ").filter { it.isNotEmpty() }.map { token ->
            token.split("-").filter { it.isNotEmpty() }.map { part ->
                val first = part.firstOrNull()
                if (first != null && first.isUpperCase()) {
                    // A part whose second letter is uppercase and third lowercase keeps the
                    // second letter, lowercased.
                    val rest = part.substring(1)
                    val extra = if (rest.length >= 2 && rest[0].isUpperCase() && rest[1].isLowerCase()) rest[0].toString().lowercase() else ""
                    first.toString() + extra
                } else {
                    part
                }
            }.joinToString("-") {
                if (it.length <= 2 && it.firstOrNull()?.isUpperCase() == true) it + term else it
            }
        }
        return out.joinToString(if (terminator.endsWith(" ")) " " else "").trim()
    }
}

package com.bradania.zotero.cite.styles

/**
 * Formatted text made of [runs], each [Run] with its own italic, bold and
 * superscript face. Empty runs are dropped and adjacent runs sharing a face
 * are merged into one.
 */
class StyledText(runs: List<Run> = emptyList()) {

    data class Run(
        val text: String,
        val italic: Boolean = false,
        val bold: Boolean = false,
        val superscript: Boolean = false,
    ) { fun hasSameFace(other: Run): Boolean = other.italic == italic && other.bold == bold && other.superscript == superscript }

    constructor(text: String, italic: Boolean = false, bold: Boolean = false, superscript: Boolean = false) : this(
        listOf(
            Run(
                text = text,
                italic = italic,
                bold = bold,
                superscript = superscript
            )
        )
    )

    val runs: List<Run> = joined(runs)

    val isEmpty: Boolean get() = runs.all { it.text.isEmpty() }

    operator fun plus(other: StyledText): StyledText {
        if (other.runs.isEmpty()) return this
        return StyledText(runs = runs + other.runs)
    }

    operator fun plus(text: String): StyledText =
        this + StyledText(text)

    operator fun plus(run: Run): StyledText =
        StyledText(runs = runs + run)

    val plain: String
        get() = runs.joinToString("") { run -> if (run.superscript) raised(run.text) ?: run.text else run.text }

    val html: String
        get() = runs.joinToString("") { run ->
            var out = escapeHTML(run.text)
            // Tags nest with italic outermost: an italic bold superscript "x" renders as
            // <i><b><sup>x</sup></b></i>.
            if (run.superscript) out = "<sup>$out</sup>"
            if (run.bold) out = "<b>$out</b>"
            if (run.italic) out = "<i>$out</i>"
            out
        }

    /**
     * Markdown rendering. Face markers wrap only the core left after trimming
     * horizontal whitespace; leading and trailing spaces are kept outside the
     * markers so the spacing between differently-faced runs survives.
     * Asterisks in italic or bold text are escaped. A whitespace-only or
     * unstyled run renders as its raw text (no markers).
     */
    val markdown: String
        get() = runs.joinToString("") { run ->
            val raw = run.text
            var a = 0
            var b = raw.length - 1
            while (a <= b && isHorizontalSpace(raw[a])) a++
            while (a <= b && isHorizontalSpace(raw[b])) b--
            if (a > b) return@joinToString raw
            if (!(run.italic || run.bold || run.superscript)) return@joinToString raw
            val lead = raw.substring(0, a)
            val trail = raw.substring(b + 1)
            var core = raw.substring(a, b + 1)
            // Markers for italic and bold are asterisks, so literal ones are escaped only when
            // markers will be added.
            if (run.italic || run.bold) core = core.replace("*", "\\*")
            if (run.superscript) core = "<sup>$core</sup>"
            if (run.bold) core = "**$core**"
            if (run.italic) core = "*$core*"
            "$lead$core$trail"
        }

    /**
     * Runs are already joined, so StyledText("a") + "b" equals StyledText("ab").
     */
    override fun equals(other: Any?): Boolean = other is StyledText && other.runs == runs

    override fun hashCode(): Int = runs.hashCode()

    override fun toString(): String = "StyledText($runs)"

    companion object {
        private fun joined(runs: List<Run>): List<Run> {
            val out = ArrayList<Run>(runs.size)
            for (run in runs) {
                if (run.text.isEmpty()) continue
                val last = out.lastOrNull()
                // Consecutive runs with the same face merge: plain "a" then plain "b" become one
                // run "ab".
                if (last != null && last.hasSameFace(run)) out[out.lastIndex] = last.copy(text = last.text + run.text)
                else out.add(run)
            }
            return out
        }

        private fun isHorizontalSpace(c: Char): Boolean =
            c == '\t' || Character.getType(c) == Character.SPACE_SEPARATOR.toInt()

        /**
         * Ampersands are replaced first; replacing them later would re-escape the ampersands of
         * the entities added for the other characters.
         */
        fun escapeHTML(s: String): String = s.replace("&", "&amp;")
            .replace("<", "&lt;")
            .replace(">", "&gt;")
            .replace("\"", "&quot;")

        private val superscripts = mapOf(
            '0' to '⁰',
            '1' to '¹',
            '2' to '²',
            '3' to '³',
            '4' to '⁴',
            '5' to '⁵',
            '6' to '⁶',
            '7' to '⁷',
            '8' to '⁸',
            '9' to '⁹',
            '-' to '⁻',
            '–' to '⁻',
            ',' to '\u02D2',
            '+' to '⁺',
            '(' to '⁽',
            ')' to '⁾',
            ' ' to ' ',
        )

        /** Returns [text] in superscript characters, or null if any character has no superscript form. */
        fun raised(text: String): String? {
            val out = StringBuilder(text.length)
            // The elvis return exits raised() itself, so one unmapped character gives null for the
            // whole text: "12" becomes "¹²", but "1a" gives null and plain keeps the original
            // text.
            for (character in text) out.append(superscripts[character] ?: return null)
            return out.toString()
        }
    }
}

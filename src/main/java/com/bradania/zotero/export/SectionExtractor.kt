package com.bradania.zotero.export

import org.json.JSONObject

/**
 * The structure of a paper, read from its reading-order block tree. [parse] rebuilds the
 * section hierarchy, using the numbering in the heading text where the paper has one, and
 * [canonOf] groups the top-level sections by the role they play in the paper.
 */
object SectionExtractor {
    /**
     * Canonical roles. [always] marks the core roles of a paper; [inTable] is false for the
     * back matter, which ends the range where roles are inferred from position.
     */
    enum class Canon(
        val key: String,
        val inTable: Boolean = true,
    ) {
        ABSTRACT("abstract"),
        INTRODUCTION("introduction"),
        RELATED("related"),
        METHODS("methods"),
        RESULTS("results"),
        DISCUSSION("discussion"),
        CONCLUSION("conclusion"),
        LIMITATIONS("limitations"),
        FUTURE("future"),
        ACKNOWLEDGMENTS("acknowledgments", inTable = false),
        REFERENCES("references", inTable = false),
        APPENDIX("appendix", inTable = false);

        val always: Boolean
            get() = setOf(ABSTRACT, INTRODUCTION, METHODS, RESULTS, DISCUSSION, CONCLUSION).contains(this)
    }

    /** Default length limit of [PaperSections.excerpt]. */
    const val EXCERPT_CHARS = 240

    private val SENTENCE_END = Regex("")

    /** One item of a section's body. */
    interface Entry {
        val text: String

        data class Caption(override val text: String) : Entry

        data class Paragraph(override val text: String) : Entry
    }

    class Section(val heading: String, val number: String?, val level: Int, val pageIndex: Int) {
        val entries = ArrayList<Entry>()
        val children = ArrayList<Section>()

        /** Origin block IDs, in document order. */
        val blockIds = ArrayList<String>()

        /** The heading without its number. */
        val title: String
            get() = number?.let { heading.removePrefix(it).trimStart(*charArrayOf()).trim() } ?: heading

        /** Every paragraph, top-level and subsection alike. */
        fun paragraphs(): List<String> =
            entries.filterIsInstance<Entry.Paragraph>().map { it.text } +
                children.flatMap { it.paragraphs() }

        fun text(): String = paragraphs().joinToString("\n\n")

        /** True when neither this section nor any of its subsections has entries. */
        fun isBlank(): Boolean = entries.isEmpty() && children.all { it.isBlank() }
    }

    /** One paper's sections, with the grouping needed to read them. */
    class PaperSections(
        /** The first non-blank front heading, or an unnumbered, unrecognised first section. */
        val title: String?,
        /** Top-level sections before the first numbered or recognised one. */
        val front: List<Section>,
        val sections: List<Section>,
        /** Top-level body sections by role; several sections can share a role. */
        val canon: Map<Canon, List<Section>>,
    ) {
        /** The role as prose, or null when the paper has nothing for it. */
        fun text(canon: Canon): String? {
            val got = this.canon[canon].orEmpty()
            val joined = got.joinToString("\n\n") { it.text() }
            return joined.ifBlank { null }
        }

        /**
         * The first non-blank paragraph of a role, clipped to [maxChars]. A clipped paragraph
         * ends at the last sentence end in its second half where there is one.
         */
        fun excerpt(canon: Canon, maxChars: Int = EXCERPT_CHARS): String? {
            val got = this.canon[canon] ?: return null
            val first = got.asSequence().map { it.paragraphs().firstOrNull { p -> p.isNotBlank() } }
                .firstOrNull { it != null } ?: return null
            if (first.length <= maxChars) return first
            val clipped = first.take(maxChars)
            val cut = SENTENCE_END.findAll(clipped).lastOrNull()?.range?.last
            val end = if (cut != null && cut >= maxChars / 2) clipped.substring(0, cut + 1) else clipped.trimEnd()
            return end + ""
        }
    }

    fun parse(ast: ByteArray): PaperSections = parse(JSONObject(String(ast, Charsets.UTF_8)))

    fun parse(json: JSONObject): PaperSections {
        val blocks = json.optJSONArray("blocks") ?: return PaperSections(null, emptyList(), emptyList(), emptyMap())
        val ordered = (0 until blocks.length()).sortedBy { blocks.getJSONObject(it).optInt("readingOrder", it) }
            .map { blocks.getJSONObject(it) }
        // Heading numbers only drive the hierarchy when at least two headings carry one.
        val numbered = ordered.count {
            it.optString("kind") == "heading" &&
                Numbering.of(it.optString("text").trim()) != null
        } >= 2
        val top = mutableListOf<Section>()
        val stack = mutableListOf<Section>()
        val taken = Numbering.Sequence()
        var current: Section? = null

        for (block in ordered) {
            val text = normalize(block.optString("text"))
            if (text.isEmpty()) continue
            when (block.optString("kind")) {
                "heading" -> {
                    // A number that does not continue the sequence is not taken as a section number.
                    val numbering = Numbering.of(text)?.takeIf { taken.accepts(it) }
                    val level = levelOf(text, numbering, numbered, stack.lastOrNull()?.level ?: 0)
                    val section = Section(text, numbering?.text, level, pageOf(block))
                    idOf(block)?.let(section.blockIds::add)
                    current = section
                    while (stack.isNotEmpty() && stack.last().level >= level) stack.removeAt(stack.lastIndex)
                    if (stack.isEmpty()) top += section else stack.last().children += section
                    stack += section
                }
                "paragraph" -> {
                    val target = current ?: Section("", null, 1, pageOf(block)).also {
                        top += it
                        stack += it
                        current = it
                    }
                    idOf(block)?.let(target.blockIds::add)
                    val last = target.entries.lastOrNull()
                    if (last is Entry.Paragraph && continues(last.text, text)) {
                        target.entries[target.entries.lastIndex] = Entry.Paragraph(join(last.text, text))
                    } else {
                        target.entries += Entry.Paragraph(text)
                    }
                }
                // A caption before any section has nowhere to go and is dropped.
                "caption" -> current?.let { section ->
                    section.entries += Entry.Caption(text)
                    idOf(block)?.let(section.blockIds::add)
                }
            }
        }

        // Sections before the first numbered or recognised one are the front matter.
        val firstBody = top.indexOfFirst { it.number != null || match(it.title).isNotEmpty() }
            .let { if (it < 0) top.size else it }
        val front = top.subList(0, firstBody).toList()
        val sections = top.subList(firstBody, top.size).toList()

        val title = front.firstOrNull { it.heading.isNotBlank() }?.heading
            ?: sections.firstOrNull()
                ?.takeIf { it.number == null && match(it.title).isEmpty() }
                ?.heading
        return PaperSections(title, front, sections, canonOf(sections))
    }

    private val PATTERNS: List<Pair<Canon, List<Regex>>> = listOf(
        Canon.ABSTRACT to listOf(
            Regex("""^abstract\b"""),
            Regex("""^(要旨|概要|抄録|摘要|要約)$"""),
        ),
        Canon.INTRODUCTION to listOf(
            Regex("""^introduction\b"""),
            Regex("""^background\b"""),
            Regex("""^motivation\b"""),
            Regex("""^(はじめに|序論|緒言|序|背景|研究の背景|研究背景|はじめ に)$"""),
        ),
        Canon.RELATED to listOf(
            Regex("""related work|prior work|previous work|literature review|state of the art|related research"""),
            Regex(""),
        ),
        Canon.METHODS to listOf(
            Regex("""\bmethod|methodolog|materials and methods|\bapproach\b|experimental setup|experimental design|study design|proposed|\bmodel\b|framework|architecture|\bsystem\b|algorithm|procedure|participants|data collection|implementation|\bsetup\b"""),
            Regex("""手法|方法|提案|実験設定|実験方法|材料|モデル|手続き|対象と方法|アルゴリズム|システム|設計|実装"""),
        ),
        Canon.RESULTS to listOf(
            Regex("""\bresult|\bexperiment|evaluation|findings|performance|\bablation"""),
            Regex("""結果|実験|評価|性能"""),
        ),
        Canon.DISCUSSION to listOf(
            Regex("""\bdiscussion|\banalysis\b"""),
            Regex(""),
        ),
        Canon.CONCLUSION to listOf(
            Regex("""\bconclu|final remarks|closing remarks|^summary\b|summary and|and summary"""),
            Regex("""結論|おわりに|終わりに|まとめ|結語|総括|概要$"""),
        ),
        Canon.LIMITATIONS to listOf(
            Regex("""limitation|threats to validity"""),
            Regex(""),
        ),
        Canon.FUTURE to listOf(
            Regex("""future work|future direction|future research|outlook|open problems"""),
            Regex("""今後の課題|今後|展望|将来"""),
        ),
        Canon.ACKNOWLEDGMENTS to listOf(
            Regex("""acknowledg|funding"""),
            Regex(""),
        ),
        Canon.REFERENCES to listOf(
            Regex("""^references?$|^bibliography$|works cited|literature cited"""),
            Regex("""^(参考文献|引用文献|文献)$"""),
        ),
        Canon.APPENDIX to listOf(
            Regex("""^appendi|^supplement"""),
            Regex(""),
        ),
    )

    private val WHITESPACE = Regex("")
    private val SOFT_HYPHENS = Regex("")

    /** Maps every block ID of the body to the role of the section it falls under. */
    fun blockCanons(json: JSONObject): Map<String, Canon> {
        val sections = parse(json)
        val pick = HashMap<Section, Canon>()
        for (canon in Canon.entries) for (section in sections.canon[canon].orEmpty()) {
            pick.putIfAbsent(section, canon)
        }
        val canons = HashMap<String, Canon>()

        // A section without a role of its own inherits its parent's.
        fun walk(section: Section, inherited: Canon?) {
            val canon = pick[section] ?: inherited
            if (canon != null) section.blockIds.forEach { canons[it] = canon }
            section.children.forEach { walk(it, canon) }
        }

        for (top in sections.sections) walk(top, null)
        return canons
    }

    private fun idOf(block: JSONObject): String? = block.optString("").takeIf(String::isNotEmpty)

    // Page numbers are 1-based in the block tree; a block without quads counts as page 1.
    private fun pageOf(block: JSONObject): Int =
        (block.optJSONArray("quads")?.optJSONObject(0)?.optInt("page", 1) ?: 1) - 1

    /** Which canonical groups this body carries, by heading first and position second. */
    internal fun canonOf(body: List<Section>): Map<Canon, List<Section>> {
        val taken = body.map { section ->
            val found = match(section.title).ifEmpty {
                // An unrecognised section takes the role its subsections name most often.
                section.children.flatMap { match(it.title) }
                    .groupingBy { it }.eachCount()
                    .maxByOrNull { it.value }?.key?.let { setOf(it) } ?: emptySet()
            }
            found.toMutableSet()
        }
        // A "summary" opening the body is the abstract, not the conclusion.
        body.forEachIndexed { i, section ->
            if (Canon.CONCLUSION in taken[i] && SUMMARY.matches(section.title.lowercase()) && i == 0) {
                taken[i].apply { remove(Canon.CONCLUSION); add(Canon.ABSTRACT) }
            }
        }
        val header = taken.indexOfLast { Canon.ABSTRACT in it || Canon.INTRODUCTION in it || Canon.RELATED in it }
        val first = taken.indexOfFirst { Canon.RESULTS in it || Canon.DISCUSSION in it || Canon.CONCLUSION in it }
        val conclusion = taken.indexOfFirst { Canon.CONCLUSION in it }
        // Roles are only inferred before the back matter starts.
        val table = taken.indexOfFirst { roles -> roles.any { !it.inTable } }.let { if (it < 0) taken.size else it }
        // Unrecognised numbered sections between the introduction and the first results-like
        // section are methods; those between that one and the conclusion are results.
        taken.forEachIndexed { i, roles ->
            if (roles.isEmpty() && i < table) when {
                i > header && (first < 0 || i < first) &&
                    body[i].number != null -> roles += Canon.METHODS
                first >= 0 && i > first && (conclusion < 0 || i < conclusion) &&
                    body[i].number != null -> roles += Canon.RESULTS
            }
        }
        val grouped = HashMap<Canon, MutableList<Section>>()
        body.forEachIndexed { i, section ->
            for (canon in taken[i]) grouped.getOrPut(canon) { ArrayList() }.add(section)
        }
        return grouped
    }

    private val SUMMARY = Regex("""summary|概要""")

    internal fun match(title: String): Set<Canon> {
        val head = title.lowercase().trim().trimEnd(*charArrayOf()).trim()
        if (head.isEmpty()) return emptySet()
        val roles = linkedSetOf<Canon>()
        PATTERNS.forEach { (canon, patterns) -> if (patterns.any { it.containsMatchIn(head) }) roles += canon }
        // A heading naming both methods and results keeps only one of them.
        if (Canon.METHODS in roles && Canon.RESULTS in roles) {
            when {
                SETUP in head -> roles -= Canon.RESULTS
                METHOD_WORD !in head -> roles -= Canon.METHODS
            }
        }
        return roles
    }

    private val SETUP = Regex("""setup|set-up|settings|design|protocol|procedure|materials|implementation details|実験設定|実験方法|実験手順""")
    private val METHOD_WORD = Regex("""method|approach|model|framework|architecture|algorithm|手法|方法|提案""")

    internal fun normalize(text: String): String =
        text.replace(SOFT_HYPHENS, "").replace(WHITESPACE, " ").trim()

    private fun levelOf(text: String, numbering: Numbering?, numbered: Boolean, parentLevel: Int): Int = when {
        numbering != null -> numbering.depth
        // Without numbering in the paper, every heading is top-level.
        !numbered -> 1
        // Front and back matter headings are always top-level.
        TOP_LEVEL_NAMES.any { it in match(text) } -> 1
        // An unnumbered heading in a numbered paper sits under the current section.
        else -> parentLevel + 1
    }

    /** Roles whose unnumbered headings always start a top-level section. */
    private val TOP_LEVEL_NAMES = setOf(
        Canon.ABSTRACT, Canon.ACKNOWLEDGMENTS, Canon.REFERENCES, Canon.APPENDIX,
    )

    // A block that starts in lowercase continues the previous paragraph, split by a line break.
    internal fun continues(previous: String, next: String): Boolean {
        val tail = previous.lastOrNull() ?: return false
        if (tail in "") return false
        val head = next.firstOrNull() ?: return false
        return head.isLowerCase() || head in "(,;" || (head.isLetter() && !head.isUpperCase() && !head.isDigit())
    }

    private fun join(previous: String, next: String): String =
        when {
            previous.endsWith("-") && next.firstOrNull()?.isLowerCase() == true ->
                previous.dropLast(1) + next
            else -> "$previous $next"
        }

    /** A section number found at the start of a heading. */
    internal class Numbering(val text: String, val parts: List<Int>, val kind: Kind) {
        val depth get() = parts.size

        internal enum class Kind { ARABIC, ROMAN, LETTER }

        companion object {
            private val ARABIC = Regex("")
            private val ROMAN = Regex("")
            private val LETTER = Regex("")
            private val JAPANESE = Regex("")

            fun of(text: String): Numbering? {
                // A pattern without a number group finds no numbering rather than throwing.
                ARABIC.find(text)?.takeIf { it.groups.size > 1 }?.let { m ->
                    val value = m.groupValues[1]
                    return Numbering(value, value.split(*charArrayOf()).map { it.toInt() }, Kind.ARABIC)
                }
                JAPANESE.find(text)?.takeIf { it.groups.size > 1 }?.let { m ->
                    val value = m.value.trim()
                    // Fullwidth digits are folded to ASCII before parsing.
                    val chapter = m.groupValues[1]
                        .map { if (it in '０'..'９') it - 0xFEE0 else it }.joinToString("").toInt()
                    return Numbering(value, listOf(chapter), Kind.ARABIC)
                }
                ROMAN.find(text)?.takeIf { it.groups.size > 1 }?.let { m ->
                    roman(m.groupValues[1])?.let { return Numbering(m.groupValues[1], listOf(it), Kind.ROMAN) }
                }
                LETTER.find(text)?.takeIf { it.groups.size > 1 }?.let { m ->
                    val parts = listOf(m.groupValues[1][0].code - 'A'.code + 1) +
                        m.groupValues[2].takeIf { it.isNotEmpty() }?.let { listOf(it.toInt()) }.orEmpty()
                    return Numbering(m.value.trim().trimEnd(*charArrayOf()), parts, Kind.LETTER)
                }
                return null
            }

            // Reads numerals made of I, V and X; only values from 1 to 39 are accepted.
            private fun roman(value: String): Int? {
                val map = mapOf('I' to 1, 'V' to 5, 'X' to 10)
                var total = 0
                for (i in value.indices) {
                    var digit = map[value[i]] ?: return null
                    val next = value.getOrNull(i + 1)?.let { map[it] } ?: 0
                    if (digit < next) digit = -digit
                    total += digit
                }
                return total.takeIf { it in 1..39 }
            }
        }

        /** Decides whether the next heading number continues the body's numbering. */
        internal class Sequence {
            private var kind: Kind? = null
            private var last = ArrayList<Int>()

            fun accepts(numbering: Numbering): Boolean {
                // A lettered number cannot open the sequence.
                if (kind == null && numbering.kind == Kind.LETTER) return false
                if (kind != null && numbering.kind != kind) {
                    // Switching kind is only accepted for a first lettered part, as in appendix A.
                    if (numbering.kind === Kind.LETTER && numbering.parts.size == 1 && numbering.parts[0] == 1) {
                        kind = numbering.kind
                        last = ArrayList(numbering.parts)
                        return true
                    }
                    return false
                }
                val ok = if (numbering.parts.size == 1) {
                    // A top-level number starts at 1 or follows the previous top-level one.
                    if (last.isEmpty()) numbering.parts[0] <= 1 else numbering.parts[0] == last[0] + 1
                } else {
                    // A deeper number shares the current prefix and either opens a new
                    // level or follows its previous sibling.
                    val shares = numbering.parts.dropLast(1) == last.take(numbering.parts.size - 1)
                    shares && if (last.size >= numbering.parts.size)
                        numbering.parts.last() == last[numbering.parts.size - 1] + 1
                    else
                        numbering.parts.last() <= 1
                }
                if (ok) {
                    kind = numbering.kind
                    last = ArrayList(numbering.parts)
                }
                return ok
            }
        }
    }
}

package com.bradania.zotero.ai

import com.bradania.zotero.export.SectionExtractor
import com.bradania.zotero.export.SectionExtractor.Canon
import java.util.Locale
import org.json.JSONObject

/**
 * Builds one [PaperCard] for one paper. The model receives a numbered menu of
 * passages drawn from sections the section extractor has already classified,
 * and answers with short sentences, each citing passages it was given. Every
 * sentence is then checked against the passages it cites before it is kept.
 */
object PaperCardBuilder {

    /** Maximum number of code points of one passage shown to the model. */
    const val PASSAGE_CHARS = 700

    /** Estimated-token cap for the whole passage menu. */
    const val PASSAGE_BUDGET = 1150

    /** Lower-case cues that mark a paragraph as talking about the study's limitations. */
    private val LIMIT_CUES = listOf(
        "limitation", "limited by", "caveat", "shortcoming", "drawback",
        "future research", "future work", "future studies",
        "limite", "limitación", "einschränkung",
        "限界", "制約", "課題", "局限", "限制", "不足之处", "不足之處", "한계",
    )

    /** Instructions sent with every card request. */
    val INSTRUCTIONS = """
        You fill one row of a literature review table from passages of a paper.
        Use only what the passages state. Never add facts, numbers or interpretations that are not in them.
        Fields:
        Q: the research question or aim
        M: the method or design
        D: the data, sample or materials (with sizes when given)
        F: the main findings
        L: limitations the authors themselves state about their own study
        Write each field as one or two short sentences in the language of the passages, staying close to their wording, and end every sentence with the passage it comes from, like [P2].
        If the passages do not state a field, write that field's letter and NONE, for example exactly: D: NONE
        Output exactly five lines starting with Q:, M:, D:, F:, L: and nothing else.
    """.trimIndent()

    /** A section paragraph with its canonical section and its page. */
    data class Paragraph(
        val ordinal: Int,
        val canon: Canon?,
        val text: String,
        val page: Int,
    )

    // ---- Paragraphs ----

    /**
     * Reads the AST's blocks as (text, zero-based page) pairs. Blocks without
     * text are skipped; a block whose first quad has no page counts as page 1.
     */
    fun blocks(ast: JSONObject): List<Pair<String, Int>> {
        val array = ast.optJSONArray("blocks") ?: return emptyList()
        return (0 until array.length()).mapNotNull { index ->
            val block = array.optJSONObject(index) ?: return@mapNotNull null
            val text = block.optString("text").takeIf { it.isNotEmpty() }
                ?: return@mapNotNull null
            val quads = block.optJSONArray("quads")
            // AST pages are 1-based. A missing page, or one below 1, becomes page 0.
            val page = quads?.optJSONObject(0)?.optInt("page", 1) ?: 1
            text to (page - 1).coerceAtLeast(0)
        }
    }

    fun paragraphs(ast: ByteArray): List<Paragraph> {
        val root = JSONObject(ast.toString(Charsets.UTF_8))
        return paragraphs(SectionExtractor.parse(root), pageLookup(blocks(root)))
    }

    /**
     * Flattens the section tree into paragraphs in reading order, front matter
     * first. Each paragraph takes the canon of its nearest classified section,
     * and the page found by [page], else the page of its section.
     */
    fun paragraphs(
        sections: SectionExtractor.PaperSections,
        page: (String) -> Int? = { null },
    ): List<Paragraph> {
        val canonOf = HashMap<SectionExtractor.Section, Canon>()
        // Enum order decides: a section listed under several canons keeps the first one in
        // Canon.entries.
        for (canon in Canon.entries) for (section in sections.canon[canon] ?: emptyList()) canonOf.putIfAbsent(section, canon)
        val out = ArrayList<Paragraph>()

        fun walk(section: SectionExtractor.Section, inherited: Canon?) {
            val canon = canonOf[section] ?: inherited
            for (entry in section.entries) {
                val text = (entry as? SectionExtractor.Entry.Paragraph)?.text ?: continue
                if (text.isBlank()) continue
                // The ordinal is the position in the output list, so ordinals are dense and in
                // reading order. The passage menu relies on this to drop repeats and to sort.
                out += Paragraph(out.size, canon, text, page(text) ?: section.pageIndex)
            }
            for (child in section.children) walk(child, canon)
        }
        for (section in sections.front) walk(section, canonOf[section])
        for (section in sections.sections) walk(section, null)
        return out
    }

    /**
     * Page for a paragraph, looked up by the start of its text. The first block
     * with a given key wins; an unknown key gives null.
     */
    fun pageLookup(blocks: List<Pair<String, Int>>): (String) -> Int? {
        val text = HashMap<String, Int>()
        for ((value, page) in blocks) {
            val key = lookupKey(value)
            // Blocks made only of whitespace give an empty key and are never stored.
            if (key.isNotEmpty() && !text.containsKey(key)) text[key] = page
        }
        // Two paragraphs that share their first 48 non-space code points get the same page.
        return { given -> text[lookupKey(given)] }
    }

    private fun lookupKey(value: String): String {
        // The first 48 code points that are not whitespace.
        val capped = StringBuilder()
        var i = 0
        var count = 0
        while (i < value.length && count < 48) {
            val cp = value.codePointAt(i)
            i += Character.charCount(cp)
            // isSpaceChar also catches no-break spaces. U+0085 matches neither test, so it is
            // excluded by hand. This lets block text and paragraph text match despite layout
            // differences.
            if (!Character.isWhitespace(cp) && !Character.isSpaceChar(cp) && cp != 0x85) {
                capped.appendCodePoint(cp)
                count++
            }
        }
        return capped.toString()
    }

    // ---- Passages ----

    /**
     * Chooses the menu: paragraphs are taken slot by slot in priority order,
     * each at most once, as long as the estimated tokens stay within [budget].
     * The chosen paragraphs are numbered in reading order and capped at
     * [PASSAGE_CHARS].
     */
    fun passages(
        paragraphs: List<Paragraph>,
        budget: Int = PASSAGE_BUDGET,
    ): List<PaperCardPassage> {
        fun of(vararg canons: Canon?): List<Paragraph> =
            paragraphs.filter { it.canon in canons }

        val abstract = of(Canon.ABSTRACT)
        // With no abstract, the first unclassified paragraphs stand in for the question.
        val questionPool = if (abstract.isNotEmpty()) abstract.take(2)
        else paragraphs.filter { it.canon == null }.take(2)

        // Without a limitations section, limit-bearing paragraphs from the
        // discussion, conclusion or future work stand in.
        val limitsPool = if (of(Canon.LIMITATIONS).isNotEmpty()) of(Canon.LIMITATIONS)
        else of(Canon.DISCUSSION, Canon.CONCLUSION, Canon.FUTURE).filter { mentionsLimits(it.text) }

        val slots = questionPool +
            limitsPool.take(2) +
            of(Canon.METHODS).take(2) +
            of(Canon.CONCLUSION).take(1).ifEmpty { of(Canon.DISCUSSION).take(1) } +
            of(Canon.INTRODUCTION).takeLast(1) +
            of(Canon.RESULTS).take(1) +
            of(Canon.METHODS).drop(2).take(1) +
            of(Canon.DISCUSSION).take(1) +
            of(Canon.INTRODUCTION).take(1)

        // Each passage costs its estimated tokens plus a fixed overhead of 8.
        val included = ArrayList<Paragraph>()
        val seen = HashSet<Int>()
        var used = 0
        for (paragraph in slots) {
            // Slots can repeat a paragraph: the same discussion paragraph can stand in for the
            // conclusion and also fill its own slot, and the first and last introduction
            // paragraphs can be the same one.
            if (paragraph.ordinal in seen) continue
            val txt = clipped(paragraph.text)
            val next = used + PromptBudget.tokens(txt) + 8
            // This skips rather than stops, so a later, shorter slot can still fill what the
            // budget has left.
            if (next > budget) continue
            included += paragraph
            seen += paragraph.ordinal
            used = next
        }
        // Numbers are 1-based and follow reading order, whatever the priority order used to choose
        // them.
        return included.sortedBy { it.ordinal }.mapIndexed { index, paragraph ->
            PaperCardPassage(
                index + 1,
                paragraph.page,
                clipped(paragraph.text),
                paragraph.canon,
            )
        }
    }

    /**
     * Folds whitespace and caps the text at [PASSAGE_CHARS] code points, cutting
     * after the last sentence end when that keeps at least a third of the cap;
     * otherwise the cut text ends with an ellipsis.
     */
    fun clipped(text: String): String {
        val full = NoteOrganizer.foldWhitespace(text)
        if (full.codePointCount(0, full.length) <= PASSAGE_CHARS) return full
        // Cutting by code-point offset never splits a surrogate pair.
        val window = full.substring(0, full.offsetByCodePoints(0, PASSAGE_CHARS))
        // A Latin stop counts only before a space or at the end; a CJK stop always counts.
        val cut = window.indices.lastOrNull {
            // A Latin stop followed by a non-space, as in "3.5", is not taken as a sentence end.
            window[it] in ".!?" && (it + 1 == window.length || window[it + 1] == ' ') ||
                window[it] in "。！？"
        }
        // The third of the cap is 233 code points. If the last stop falls at code point 200, the
        // whole 700-code-point window is kept and an ellipsis is added.
        return if (cut == null || window.codePointCount(0, cut) < PASSAGE_CHARS / 3) "$window…" else window.substring(0, cut + 1)
    }

    /** Whether the text contains one of the limitation cues, ignoring case. */
    fun mentionsLimits(text: String): Boolean {
        val lower = text.lowercase(Locale.ROOT)
        // The root locale keeps case folding the same on every device, for example for the Turkish
        // dotted i.
        return LIMIT_CUES.any { lower.contains(it) }
    }

    /** One labelled entry per passage, with its 1-based page. */
    fun prompt(passages: List<PaperCardPassage>): String =
        passages.joinToString("\n\n") { "[P${it.number}] (p. ${it.page + 1}) ${it.text}" }

    // ---- One model call, then the parser ----

    /**
     * Generates the card with one model call. When the prompt is too long, the
     * menu is rebuilt with two thirds of the budget and the call repeated, until
     * the budget is 400 or less; any other failure is rethrown. Returns null when
     * no passage fits the menu.
     */
    suspend fun card(paragraphs: List<Paragraph>, generator: TextGenerator): PaperCard? {
        var budget = PASSAGE_BUDGET
        while (true) {
            val menu = passages(paragraphs, budget)
            // A smaller budget on a retry can leave the menu empty, which returns null rather than
            // the length error.
            if (menu.isEmpty()) return null
            try {
                return parse(generator.complete(INSTRUCTIONS, prompt(menu)), menu, generator.modelID)
            } catch (e: TextGenerationException) {
                // The budget runs 1150, 766, 510, 340; a prompt still too long at 340 is rethrown,
                // so at most four calls are made.
                if (e.reason != TextGenerationException.Reason.PROMPT_TOO_LONG || budget <= 400) throw e
                budget = budget * 2 / 3
            }
        }
    }

    /** A run of one or more [Pn] citations. */
    private val CITATION_RUN = Regex("""((?:\s*\[P\d+])+)""")
    private val DIGITS = Regex("""\d+""")

    /**
     * Parses the field lines of the answer; only the first line of each field
     * counts. A sentence is kept only if every passage it cites exists, a
     * limitation cites at least one passage that speaks of limits, and
     * [SupportCheck] finds it supported; every other sentence counts as dropped.
     */
    fun parse(answer: String, passages: List<PaperCardPassage>, modelID: String): PaperCard {
        val fields = LinkedHashMap<PaperCardField, List<PaperCardSentence>>()
        val byNumber = passages.associateBy { it.number }
        var dropped = 0
        for (raw in answer.lines()) {
            val line = raw.trim()
            val field = PaperCardField.entries.firstOrNull {
                // A full-width colon is accepted too. Either colon is one char, so dropping two
                // chars removes the letter and its colon.
                line.startsWith(it.letter + ":") || line.startsWith(it.letter + "：")
            } ?: continue
            // A later line for the same field is ignored, even when the first one said NONE.
            if (field in fields) continue

            val body = line.drop(2).trim()
            // A body beginning with NONE in any case and citing no passage counts as the field having no content.
            if (body.isEmpty() || (body.uppercase().startsWith("NONE") && !CITATION_RUN.containsMatchIn(body))) {
                fields[field] = emptyList()
                continue
            }

            val paired = sentences(body)
            dropped += paired.second
            fields[field] = paired.first
                .mapNotNull {
                    val cited = it.passages.mapNotNull(byNumber::get)
                    val scope = field != PaperCardField.LIMITATIONS ||
                        cited.any { passage -> passage.speaksOfLimits }
                    // Cited numbers are distinct, so equal sizes mean every cited passage exists.
                    val grounded = cited.size == it.passages.size && scope &&
                        SupportCheck.supports(it.text, cited.map { passage -> passage.text })
                    // Dropped counts both sentences that fail here and uncited text trailing a
                    // field.
                    it.takeIf { grounded }.also { kept -> if (kept == null) dropped++ }
                }
        }
        return PaperCard(fields, passages, dropped, modelID)
    }

    /**
     * Splits a field body into cited sentences: a citation run closes the text
     * before it, and a run with no text before it adds its passages to the
     * previous sentence. The second value is 1 when uncited text remains after
     * the last run, else 0.
     */
    fun sentences(body: String): Pair<List<PaperCardSentence>, Int> {
        val out = ArrayList<PaperCardSentence>()
        var cursor = 0
        for (run in CITATION_RUN.findAll(body)) {
            val before = body.substring(cursor, run.range.first)
            val text = tidy(before)
            // A number too large for Int is left out of the list.
            val passages = DIGITS.findAll(run.value).mapNotNull { it.value.toIntOrNull() }.toList()
            when {
                text.isNotEmpty() -> out += PaperCardSentence(text, passages.distinct())
                // A run at the start with no text before it is ignored.
                out.isNotEmpty() -> {
                    val last = out.last()
                    out[out.lastIndex] = last.copy(passages = last.passages + passages.filterNot { it in last.passages }.distinct())
                }
            }
            cursor = run.range.last + 1
        }
        // "A [P1]. B" gives the sentence "A" citing 1, with a count of 1 for "B". The period after
        // the run is tidied away.
        return out to if (tidy(body.substring(cursor)).isNotEmpty()) 1 else 0
    }

    /** Trims whitespace and sentence punctuation from both ends. */
    private fun tidy(text: String): String {
        fun stop(c: Char) = c.isWhitespace() || c in ";；,，、.。!?！？"
        var start = 0
        var end = text.length - 1
        while (start <= end && stop(text[start])) start++
        while (end >= start && stop(text[end])) end--
        return text.substring(start, end + 1)
    }
}

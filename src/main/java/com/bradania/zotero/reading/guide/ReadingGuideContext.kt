/*
 * Builds, from one paper's JSON block tree, the lookups a reading guide needs: blocks indexed by
 * the opening of their text, paragraph roles, abbreviations, the detected paper language, and
 * figures with the paragraphs that cite them. The init block sorts the blocks by readingOrder once
 * and derives every table from that single order, so all fields are fixed after construction. The
 * landing overloads turn sections, guide steps and passages into a Landing by matching text
 * openings against the block index. When no block matches, they fall back to a page plus a quote.
 * When readUpToPage is set, sections, roles and figures count only if their page passes includes.
 */
package com.bradania.zotero.reading.guide

import com.bradania.zotero.ai.PaperCardBuilder
import com.bradania.zotero.ai.PaperCardField
import com.bradania.zotero.ai.PaperCardPassage
import com.bradania.zotero.export.SectionExtractor
import com.bradania.zotero.reading.CaptionLabel
import com.bradania.zotero.reading.DocumentFigureRegions
import com.bradania.zotero.translation.TranslationSourceLanguage
import org.json.JSONObject

/**
 * 一篇当前打开的论文里，向导需要反复回答的那几个问题的答案：这个标题写在哪页，Methods
 * 从哪里开始。
 *
 * @param readUpToPage 只算这一页之前的块；null 表示整棵树都算
 */
class ReadingGuideContext(
    ast: JSONObject,
    val readUpToPage: Int? = null,
    /** 课程里的缩写表，与论文自己的缩写合并。 */
    lessonAbbreviations: List<AbbreviationDefinition> = emptyList(),
) {
    /** 论文按小节切分的结果。 */
    val sections: SectionExtractor.PaperSections = SectionExtractor.parse(ast)

    /**
     * Keyed by lookupKey of the trimmed block text; when two blocks share a key, the earlier one
     * in reading order is kept.
     */
    private val blocksByOpening: Map<String, Landing>
    val paper: ReadingGuideCheck.Paper
    val blockRoles: Map<String, ReadingGuide.ParagraphRole>
    val abbreviations: AbbreviationTable
    val paperLanguage: String
    val figures: List<Figure>

    /** 论文里的一处落点：页码、用来定位的一段文字和所在块的 id。 */
    data class Landing(val page: Int, val quote: String? = null, val blockId: String? = null)

    /** 论文里的一张图，带它在正文里被提到的那几处。 */
    data class Figure(
        val key: String?,
        val label: String,
        val landing: Landing,
        val citations: List<Landing>,
    )

    /** 某个小节在阅读范围内的第一处落点；找不到时为 null。 */
    fun landing(forSection: SectionExtractor.Canon): Landing? {
        // Only the first instance of this canon that lies inside the reading range is used.
        val section = sections.canon[forSection]
            ?.firstOrNull { isInReading(it.pageIndex) }
            ?: return null
        // Prefers the heading as the quote, then the first paragraph, and finally a bare page
        // landing with no quote or block.
        if (section.heading.isNotEmpty()) return landing(section.heading, section.pageIndex)
        val first = section.paragraphs().firstOrNull() ?: return Landing(section.pageIndex)
        return landing(first, section.pageIndex)
    }

    /** 向导某一步该落到论文的哪里；不需要落点的步骤为 null。 */
    fun landing(forStep: ReadingGuide.Step): Landing? = when (forStep) {
        ReadingGuide.Step.TITLE -> titleLanding
        ReadingGuide.Step.ABSTRACT ->
            landing(SectionExtractor.Canon.ABSTRACT) ?: firstParagraphLanding
        ReadingGuide.Step.CONCLUSION ->
            landing(SectionExtractor.Canon.CONCLUSION)
                ?: landing(SectionExtractor.Canon.DISCUSSION)
                ?: lastBodySectionLanding
        ReadingGuide.Step.METHODS -> landing(SectionExtractor.Canon.METHODS)
        ReadingGuide.Step.FIVE_ITEMS,
        ReadingGuide.Step.SUMMARY,
        ReadingGuide.Step.FIGURES,
        ReadingGuide.Step.FIGURE_LINKS,
        ReadingGuide.Step.DONE -> null
    }

    /** 标题的落点；没有标题时落在第一页。 */
    val titleLanding: Landing
        get() = sections.title?.takeIf { it.isNotEmpty() }?.let { landing(it, 0) }
            ?: Landing(0)

    /** 按这个字段常见的小节依次找，返回第一个有落点的小节和落点。 */
    fun sectionLanding(field: PaperCardField): Pair<SectionExtractor.Canon, Landing>? {
        // usualCanons decides the search order; the first canon that yields a landing is returned
        // together with that landing.
        for (canon in ReadingGuideCheck.usualCanons(field)) {
            landing(canon)?.let { return canon to it }
        }
        return null
    }

    fun landing(forPassage: PaperCardPassage): Landing = landing(forPassage.text, forPassage.page)

    private val firstParagraphLanding: Landing?
        get() = paper.paragraphs.firstOrNull()?.let { landing(it.text, it.page) }

    private val lastBodySectionLanding: Landing?
        get() {
            // 从后往前找：识别出的 canon 都在表里、不为空、且在阅读范围内的最后一节。
            val section = sections.sections.lastOrNull { section ->
                SectionExtractor.match(section.title).all { it.inTable }
                    && !section.isBlank()
                    && isInReading(section.pageIndex)
            } ?: return null
            // Uses the heading if there is one, otherwise the first paragraph, otherwise an empty
            // quote.
            val quote = section.heading.ifEmpty {
                section.paragraphs().firstOrNull().orEmpty()
            }
            return landing(quote, section.pageIndex)
        }

    /** 按文字开头找到对应的块；找不到就落在 fallbackPage，只带上开头文字。 */
    fun landing(text: String, fallbackPage: Int): Landing =
        blocksByOpening[lookupKey(text)] ?: Landing(fallbackPage, opening(text), null)

    /** 这一页在不在阅读范围内。 */
    fun isInReading(page: Int): Boolean = includes(page, readUpToPage)

    /**
     * Pure helpers with no instance state, so the init block can call them before any field is
     * assigned.
     */
    companion object {
        /** readUpToPage 为 null 时所有页都算。 */
        fun includes(page: Int, readUpToPage: Int?): Boolean =
            readUpToPage == null || page < readUpToPage

        /** 块所在的页，从 0 起算，取第一个 quad 的页码。 */
        fun page(block: JSONObject): Int {
            // Quad pages are 1-based: a stored page 3 gives index 2, and a missing page (default
            // 1) or a value of 0 or below gives 0.
            val quads = block.optJSONArray("quads") ?: return 0
            val page = quads.optJSONObject(0)?.optInt("page", 1) ?: return 0
            return (page - 1).coerceAtLeast(0)
        }

        private fun idOf(block: JSONObject): String? =
            block.optString("id").takeIf { it.isNotEmpty() }

        // Uses the caption's list label when it is non-empty; otherwise uses the trimmed 24-length
        // prefix of the caption.
        fun label(caption: String): String {
            val label = CaptionLabel.listLabel(caption)?.takeIf { it.isNotEmpty() }
                ?: return ReadingGuideCheck.prefix(caption, 24).trim()
            return label
        }

        /**
         * 正文里提到某处时所在的那一句，限长。句子太长时退回从提及处开始的开头文字。
         */
        fun sentence(mention: IntRange, text: String): String {
            // Walks left to the char just after a stop that ends a sentence: the stop must be
            // followed by a space or the end of text, or be a char above U+3000, which needs no
            // space. In "Done. As Fig 2 shows, X rises. Next." the result is "As Fig 2 shows, X
            // rises."
            var start = mention.first
            while (start > 0) {
                val character = text[start - 1]
                if (character in STOPS && (start >= text.length || text[start] == ' ' ||
                        character.code > 0x3000)
                ) break
                start--
            }
            // If the sentence starts more than 140 chars before the mention, the quote starts at
            // the mention itself.
            if (mention.first - start > SENTENCE_LENGTH / 2) start = mention.first
            // The end scan includes the stop char itself, because end is incremented before the
            // check.
            var end = mention.last + 1
            while (end < text.length) {
                val character = text[end]
                end++
                if (character in STOPS && (end >= text.length || text[end] == ' ' ||
                        character.code > 0x3000)
                ) break
            }
            val sentence = text.substring(start, end).trim()
            if (ReadingGuideCheck.codePoints(sentence) <= SENTENCE_LENGTH) return sentence
            // A sentence over 280 code points is replaced by the opening of the text, starting
            // from the mention.
            return opening(text.substring(mention.first))
        }

        /** 折叠后的前 32 个字符，用来按开头查找块。 */
        fun lookupKey(text: String): String =
            ReadingGuideCheck.prefix(ReadingGuideCheck.fold(text), 32)

        fun opening(text: String): String {
            // Collapses every run of whitespace into a single space before measuring the length.
            val flat = text.split(Regex("\\s+")).filter { it.isNotEmpty() }.joinToString(" ")
            if (ReadingGuideCheck.codePoints(flat) <= QUOTE_LENGTH) return flat
            var quote = ReadingGuideCheck.prefix(flat, QUOTE_LENGTH)
            val space = quote.lastIndexOf(' ')
            // Cuts back to the last space only if more than 80 code points remain. A 200-point
            // text whose last space in the 160 prefix sits at 150 becomes 150 points; if that
            // space were at 40, the hard 160 cut is kept.
            if (space >= 0 && quote.codePointCount(0,
                    space) > QUOTE_LENGTH / 2) quote = quote.substring(0, space)
            return quote
        }

        const val QUOTE_LENGTH = 160
        const val SENTENCE_LENGTH = 280
        private const val STOPS = ".!?。！？"

        /** 正文段落里提到 key 这张图表的地方，每段取一处。 */
        fun citations(key: String,
                      paragraphs: List<JSONObject>): List<Landing> {
            // Returns at most one landing per paragraph, in the same order as the paragraphs.
            val results = ArrayList<Landing>()
            for (block in paragraphs) {
                if (block.isNull("text")) continue
                val text = block.optString("text")
                // 只取位置最靠前的那一处。
                val mention = CaptionLabel.mentionMatches(text).sortedBy { it.range.first }.firstOrNull {
                    // A match needs both a keyword group and a number group; otherwise it cannot
                    // form a key and is skipped.
                    if (it.groups.size < 3) return@firstOrNull false
                    val keyword = it.groups[1]?.value ?: return@firstOrNull false
                    val number = it.groups[2]?.value ?: return@firstOrNull false
                    CaptionLabel.key(keyword, number) == key
                } ?: continue
                results += Landing(page(block), sentence(mention.range, text), idOf(block))
            }
            return results
        }
    }

    init {
        // A missing blocks array yields no blocks; entries that are not JSON objects are dropped
        // by mapNotNull.
        val array = ast.optJSONArray("blocks")
        // 按 readingOrder 排序，缺字段时用块原来的位置；相同时再按原位置。
        val blocks = (0 until (array?.length() ?: 0)).mapNotNull { index ->
            array?.optJSONObject(index)?.let { it to index }
        }.sortedWith(
            compareBy({ (json, index) -> json.optInt("readingOrder", index) }, { it.second })
        ).map { it.first }

        // 同一个开头只记第一次出现的块。
        val byOpening = HashMap<String, Landing>()
        // Collects every non-empty text block whatever its page; these pairs feed pageLookup for
        // paper.
        val paragraphs = ArrayList<Pair<String, Int>>()
        for (block in blocks) {
            if (block.isNull("text")) continue
            val text = block.optString("text").trim()
            if (text.isEmpty()) continue
            paragraphs += text to page(block)
            val key = lookupKey(text)
            // An empty key is never stored, so blank openings can only reach the fallback branch
            // of landing.
            if (key.isEmpty() || key in byOpening) continue
            byOpening[key] = Landing(page(block), opening(text), idOf(block))
        }
        blocksByOpening = byOpening
        paper = ReadingGuideCheck.Paper(sections, PaperCardBuilder.pageLookup(paragraphs))

        // 块 id → 章节识别认出的角色。
        val roles = SectionExtractor.blockCanons(ast).mapNotNull { (id, value) ->
            ReadingGuide.ParagraphRole.of(value)?.let { id to it }
        }.toMap()
        // Each role is kept only if its block id first appears on a page inside the reading range.
        // An id that is not found counts as page 0, so it stays whenever readUpToPage is above 0.
        blockRoles = if (readUpToPage == null) roles else {
            // 每个 id 取第一次出现时的页。
            val pages = HashMap<String, Int>()
            for (block in blocks) idOf(block)?.let { pages.putIfAbsent(it, page(block)) }
            roles.filterKeys { id -> includes(pages[id] ?: 0, readUpToPage) }
        }
        abbreviations = AbbreviationIndex.table(ast)
            .merging(lessonAbbreviations)
        // Language detection sees the same paragraph texts that paper was built from.
        paperLanguage = TranslationSourceLanguage.detect(paper.paragraphs.map { it.text })

        val inReading = { block: JSONObject -> includes(page(block), readUpToPage) }
        // Citations are searched only in non-empty paragraph blocks that lie inside the reading
        // range.
        val numberedParagraphs = blocks.filter { block ->
            block.optString("kind") == "paragraph" && !block.isNull("text") &&
                block.optString("text").isNotEmpty() && inReading(block)
        }
        // 图、表块里记着的图说块 id。
        val captionBlocks = HashSet<String>()
        // Collects the caption ids that figure and table blocks point to, so that isFloatCaption
        // can be told when a block is a referenced caption.
        for (block in blocks) {
            val kind = block.optString("kind")
            if (kind != "figure" && kind != "table") continue
            block.optString("captionBlockId").takeIf { it.isNotEmpty() }?.let { captionBlocks += it }
        }
        // A caption with no parsable key still becomes a Figure, but with an empty citation list.
        figures = blocks.filter { block ->
            val id = idOf(block)
            DocumentFigureRegions.isFloatCaption(
                block.optString("kind"), block.optString("text"), id != null && id in captionBlocks)
                && inReading(block)
        }.map { caption ->
            val text = if (caption.isNull("text")) "" else caption.optString("text")
            val key = CaptionLabel.captionKey(text)
            Figure(key, label(text), Landing(page(caption), opening(text), idOf(caption)),
                key?.let { citations(it, numberedParagraphs) } ?: emptyList())
        }
    }
}

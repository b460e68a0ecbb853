/*
 * Renders one bibliographic record as a BibTeX entry string. entry picks an entry type from the
 * record's type, source and arXiv id, then collects ordered field/value pairs. Text fields pass
 * through escape, identifiers stay verbatim, titles go through title and people through names.
 * Finally the field names are padded to a common width and the pairs are joined, so fields print
 * in the order they were added.
 */
package com.bradania.zotero.cite

/**
 * BibTeX 条目渲染与转义。纯 Kotlin、与 Android 无关，可在 JVM 单测。
 *
 * 本对象只把 [BibRecord] 渲染成条目文本，引用键由 [CitationKeys] 计算。
 */
object BibTeX {

    // 规范月缩写顺序
    private val MONTHS = listOf(
        "jan", "feb", "mar", "apr", "may", "jun",
        "jul", "aug", "sep", "oct", "nov", "dec",
    )

    /**
     * Matches a whole trimmed pages value made of two word tokens joined by any run of hyphens, en
     * or em dashes. For example, "12 – 19" becomes "12--19", while "12-19, 25" is left unchanged.
     */
    private val PAGE_RANGE = Regex("^(\\w+)\\s*[-–—]+\\s*(\\w+)$")
    private val ARXIV_SOURCE = Regex("(?i)arxiv")

    /** 从 Zotero 元数据（[CitedPaper]）渲染一条 BibTeX 条目。 */
    fun entryFor(paper: CitedPaper): String = entry(BibRecord.of(paper))

    /**
     * 规范 [BibRecord] → 一条 BibTeX 条目（带缩进、字段名按最长者对齐）。
     * [key] 默认由 [CitationKeys.keyFor] 算出。
     */
    fun entry(record: BibRecord, key: String = CitationKeys.keyFor(record)): String {
        // arXiv 预印本按 @misc 输出，且不输出 howpublished（记在 eprint / url 里）
        val arxivPreprint = record.arxiv != null &&
            (record.source == null || ARXIV_SOURCE.containsMatchIn(record.source)) &&
            record.type in setOf(null, "journal", "generic", "working_paper")
        // Branch order matters. With an arXiv id, type "journal" and no source, the entry becomes
        // misc; the same record with source "Nature" becomes article. A null type with a source
        // gives article, and a null type without a source gives misc.
        val entryType = when {
            arxivPreprint -> "misc"
            record.type in setOf("journal", "magazine_article", "newspaper_article") -> "article"
            record.type == "conference_proceedings" -> "inproceedings"
            record.type == "book" -> "book"
            record.type in setOf("book_section", "encyclopedia_article") -> "incollection"
            record.type == "thesis" -> "phdthesis"
            record.type == "report" -> "techreport"
            record.type == "working_paper" -> "unpublished"
            // 无类型但有出处时按期刊文章处理
            record.type != null || record.source == null -> "misc"
            else -> "article"
        }
        val fields = mutableListOf<Pair<String, String>>()

        // 必需字段与按类型的容器字段
        fields += "title" to braced(title(record.title))
        // Authors are emitted only when the list is non-empty, while title is always added, even
        // when blank.
        if (record.authors.isNotEmpty()) fields += "author" to braced(names(record.authors))
        record.year?.let { fields += "year" to braced(it.toString()) }
        // Month is used as a 1-based index and printed unbraced as the standard month macro, so 3
        // becomes mar.
        record.month?.let { fields += "month" to MONTHS[it - 1] }
        when (entryType) {
            "incollection", "inproceedings" -> addText(fields, "booktitle", record.source)
            "article" -> addText(fields, "journal", record.source)
            "misc", "unpublished" -> if (!arxivPreprint) addText(fields, "howpublished", record.source)
        }
        addText(fields, "volume", record.volume)
        addText(fields, "number", record.issue)
        // The normalised pages value still goes through addText, so it is trimmed, escaped and
        // dropped if blank.
        record.pages?.let { addText(fields, "pages", PAGE_RANGE.replace(it.trim(), "\$1--\$2")) }
        if (record.editors.isNotEmpty()) fields += "editor" to braced(names(record.editors))
        addText(fields, "series", record.series)
        addText(fields, "edition", record.edition)
        addText(fields, "publisher", record.publisher)
        addText(fields, "address", record.city)
        // Institution is written as school for phdthesis and as institution for every other entry
        // type.
        addText(fields, if (entryType == "phdthesis") "school" else "institution", record.institution)
        if (entryType == "unpublished") fields += "note" to "{Working paper}"

        // 标识符（逐字，不转义）
        addVerbatim(fields, "doi", record.doi)
        // Any arXiv id adds eprint and archivePrefix, whatever the entry type.
        record.arxiv?.let {
            addVerbatim(fields, "eprint", it)
            fields += "archivePrefix" to "{arXiv}"
        }
        addVerbatim(fields, "isbn", record.isbn)
        addVerbatim(fields, "issn", record.issn)
        addVerbatim(fields, "pmid", record.pmid)
        // 无 URL 时：纯 arXiv 无 DOI 则退回 arXiv 摘要页
        val url = record.url ?: if (record.arxiv != null && record.doi == null) {
            "https://arxiv.org/abs/${record.arxiv}"
        } else {
            null
        }
        // The arXiv abstract URL is used only when the record has no url and no DOI.
        addVerbatim(fields, "url", url)

        // The list is never empty because title is always added. If archivePrefix is present,
        // every name is padded to its 13 characters.
        val width = fields.maxOf { it.first.length }
        // Every field line except the last ends with a comma.
        val body = fields.mapIndexed { i, (f, v) ->
            val pad = f.padEnd(width)
            "  $pad = $v${if (i == fields.lastIndex) "" else ","}"
        }.joinToString("\n")
        return "@$entryType{$key,\n$body\n}\n"
    }

    private fun addText(fields: MutableList<Pair<String, String>>, field: String, value: String?) {
        // Null, empty or whitespace-only values add no field at all.
        val v = value?.trim()?.takeIf { it.isNotEmpty() } ?: return
        fields += field to braced(escape(v))
    }

    private fun addVerbatim(fields: MutableList<Pair<String, String>>, field: String, value: String?) {
        val v = value?.trim()?.takeIf { it.isNotEmpty() } ?: return
        fields += field to braced(v)
    }

    private fun braced(inner: String): String = "{$inner}"

    /** LaTeX 特殊字符转义。 */
    fun escape(text: String): String {
        val sb = StringBuilder()
        // Escaping is a single pass over the characters, so backslashes inserted for earlier
        // characters are never escaped again.
        for (ch in text) {
            when (ch) {
                '\\' -> sb.append("\\textbackslash{}")
                '{' -> sb.append("\\{")
                '}' -> sb.append("\\}")
                '&' -> sb.append("\\&")
                '%' -> sb.append("\\%")
                '$' -> sb.append("\\$")
                '#' -> sb.append("\\#")
                '_' -> sb.append("\\_")
                '^' -> sb.append("\\textasciicircum{}")
                '~' -> sb.append("\\textasciitilde{}")
                else -> sb.append(ch)
            }
        }
        return sb.toString()
    }

    private val WORD = Regex("[\\p{L}\\p{N}]+(?:-[\\p{L}\\p{N}]+)*")

    /** 转义标题；首字母之后含大写的单词整体加 {} 保护大小写。 */
    fun title(text: String): String {
        val t = text.trim()
        val sb = StringBuilder()
        var last = 0
        for (m in WORD.findAll(t)) {
            sb.append(escape(t.substring(last, m.range.first)))
            val word = m.value
            // A word is braced when any character after its first is uppercase. "iPhone" and
            // "DNA-based" are braced, while "Hello" is not. The text between words is escaped but
            // never braced.
            val fixed = if (word.drop(1).any { it.isUpperCase() }) braced(escape(word)) else escape(word)
            sb.append(fixed)
            last = m.range.last + 1
        }
        sb.append(escape(t.substring(last)))
        return sb.toString()
    }

    private fun names(people: List<BibAuthor>): String =
        people.joinToString(" and ") { person ->
            val family = escape(person.family)
            // A person without a given name is wrapped in braces so BibTeX treats the whole family
            // string as one name. Otherwise the output is "Family, Given", and multiple people are
            // joined with " and ".
            if (person.given != null) "$family, ${escape(person.given)}" else "{$family}"
        }
}

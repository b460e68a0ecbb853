package com.bradania.zotero.rename

import com.bradania.zotero.rename.PaperIdentifiers.Source
import kotlin.math.abs

/**
 * Pull DOIs, arXiv IDs and title guesses out of the text the app can see: PDF annotation links,
 * document attributes, common page text, the filename and typography.
 *
 * All pure functions of their input. Cheap sources always run before the page-text sweep, and the
 * sweep only runs when they found nothing.
 */
object PaperIdentifierExtractor {

    const val FRONT_PAGE_COUNT: Int = 2

    /**
     * DOI: the registrant prefix, a slash, and then anything up to whitespace, a quote or an angle
     * bracket, so funky suffixes (parentheses, slashes) survive.
     */
    private val DOI_PATTERN = Regex("""\b10\.\d{4,9}/[^\s\p{Z}"'<>]+""", RegexOption.IGNORE_CASE)

    private val DOI_PREFIXES = listOf(
        "https://doi.org/", "http://doi.org/",
        "https://dx.doi.org/", "http://dx.doi.org/",
        "doi:", "DOI:",
    )

    private val ARXIV_PATTERNS = listOf(
        Regex(
            """arxiv(?:\.org)?[:/\s]*(?:abs|pdf)?/?\s*(\d{4}\.\d{4,5})(?:v\d+)?""",
            RegexOption.IGNORE_CASE,
        ),
        Regex(
            """arxiv(?:\.org)?[:/\s]*(?:abs|pdf)?/?\s*([a-z-]+(?:\.[A-Z]{2})?/\d{7})(?:v\d+)?""",
            RegexOption.IGNORE_CASE,
        ),
    )
    private val ARXIV_STEM = Regex("""^\d{4}\.\d{4,5}(v\d+)?$""")
    private val ARXIV_VERSION = Regex("""v\d+$""")

    private val GENERIC_STEMS = setOf(
        "fulltext", "full text", "main", "paper", "article", "manuscript",
        "document", "download", "preprint", "final", "draft", "output",
        "file", "temp", "scan", "print", "view", "content", "pdf", "pdfview",
        "reader", "asset", "attachment", "untitled",
    )

    private val WHITESPACE = Regex("""\s+""")

    private val EXPORT_SUFFIXES = listOf(".doc", ".docx", ".dvi", ".tex", ".pdf", ".indd", ".qxd")

    /** Identifiers for [pdf], falling back to [filename] when the PDF yields none. */
    fun identifiers(pdf: PaperPdfText?, filename: String): PaperIdentifiers {
        // Without PDF text, only the filename is consulted.
        if (pdf == null) return identifiers(filename)

        var doi: String? = null
        var arxiv: String? = null
        var filenameTitle: String? = null
        var source: PaperIdentifiers.Source? = null

        // 0. Link annotations — publisher PDFs embed the DOI link, so this is exact.
        for (url in pdf.linkUrls) {
            if (doi == null) doiInUrlString(url)?.let { doi = it; source = Source.LINK_ANNOTATION }
            if (arxiv == null) arxivIdInUrlString(url)?.let { arxiv = it; if (source == null) source = Source.LINK_ANNOTATION }
        }

        // 1. Document attributes.
        val metadata = listOfNotNull(pdf.subject, pdf.keywords).joinToString("\n")
        if (metadata.isNotEmpty()) {
            if (doi == null) doiInText(metadata)?.let { doi = it; if (source == null) source = Source.DOCUMENT_ATTRIBUTES }
            if (arxiv == null) arxivIdInText(metadata)?.let { arxiv = it; if (source == null) source = Source.DOCUMENT_ATTRIBUTES }
        }
        // The attribute title is taken whether or not an identifier was found.
        var titleGuess: String? = pdf.title?.let { plausibleTitle(it) }

        // 2. Body text.
        if (doi == null && arxiv == null) {
            // The full-text sweep runs only when no cheaper source gave either identifier. When it
            // runs, it looks for both.
            val text = pdf.searchableText
            doiInText(text)?.let { doi = it; if (source == null) source = Source.BODY_TEXT }
            arxivIdInText(text)?.let { arxiv = it; if (source == null) source = Source.BODY_TEXT }
        }

        // 3. The filename.
        if (doi == null && arxiv == null) {
            // The filename title is held back so that any title from the PDF itself takes
            // precedence.
            identifiers(filename).also { fromFile ->
                doi = fromFile.doi
                arxiv = fromFile.arxiv
                if ((doi != null || arxiv != null) && source == null) source = Source.FILENAME
                filenameTitle = fromFile.titleGuess
            }
        }

        // Typography is consulted even when identifiers were found. It claims the source only if
        // nothing earlier did.
        if (titleGuess == null) {
            largestTypeHeading(pdf.firstPageRuns)?.let { titleGuess = it; if (source == null) source = Source.TITLE_HEURISTIC }
        }
        // A title from the PDF itself wins over one derived from the filename.
        if (titleGuess == null && filenameTitle != null) {
            if (source == null) source = Source.FILENAME
            titleGuess = filenameTitle
        }

        return PaperIdentifiers(doi, arxiv, titleGuess, source)
    }

    /** The first DOI in [text], normalised, or null. */
    fun doiInText(text: String): String? = DOI_PATTERN.find(text)?.value?.let { normalizeDoi(it) }

    /**
     * Pull a DOI out of a link-annotation URL such as `https://doi.org/10.1000/xyz` or
     * `https://publisher.example/article?doi=10.1000%2Fxyz`. Returns null when [url] carries no DOI.
     */
    fun doiInUrlString(url: String): String? {
        val match = DOI_PATTERN.find(url) ?: return null
        val queryStart = url.indexOf('?')
        // A '?' before the DOI means the DOI sits inside a query string, so '&' or '#' end it.
        // Otherwise a '?' after it starts the query. Example: `...?doi=10.1000/xyz&lang=en` gives
        // `10.1000/xyz`.
        val stopCharacters = if (queryStart in 0 until match.range.first) "&#" else "?#"
        val cut = match.value.indexOfFirst { it in stopCharacters }
        val raw = if (cut < 0) match.value else match.value.substring(0, cut)
        val doi = normalizeDoi(raw)
        // Trimming can leave a bare prefix such as `10.1000/` (from `10.1000/.`), so an empty
        // suffix is rejected here.
        return doi?.takeIf { it.substringAfter('/').isNotEmpty() }
    }

    /** A bare `10.x/y` regardless of scheme prefixes and trailing junk, or null. */
    fun normalizeDoi(raw: String): String? {
        var value = raw.trim()
        for (prefix in DOI_PREFIXES) {
            if (value.lowercase().startsWith(prefix.lowercase())) {
                value = value.substring(prefix.length)
            }
        }
        value = value.trim()
        value = trimTrailingPunctuation(value)
        // Anything not shaped `10.` plus a slash after stripping yields null.
        return value.takeIf { it.lowercase().startsWith("10.") && it.contains('/') }
    }

    /**
     * The regex is greedy, so a DOI ending a sentence drags the period (and sometimes a closing
     * bracket) in with it — strip those without breaking DOIs that legitimately contain them,
     * e.g. `10.1000/ABC(123)`.
     */
    private fun trimTrailingPunctuation(value: String): String {
        val result = StringBuilder(value)
        val pairs = mapOf(')' to '(', ']' to '[', '}' to '{')
        while (result.isNotEmpty()) {
            val char = result.last()
            when (char) {
                '.', ',', ';', ':' -> result.setLength(result.length - 1)
                in pairs -> {
                    val opener = pairs.getValue(char)
                    // Brackets are counted over the whole value, so a balanced `10.1000/ABC(123)`
                    // keeps its ')' while `10.1000/xyz).` loses both '.' and ')'.
                    val closers = result.count { it == char }
                    val openers = result.count { it == opener }
                    if (closers > openers) result.setLength(result.length - 1) else return result.toString()
                }
                else -> break
            }
        }
        return result.toString()
    }

    /** The first arXiv ID found in [text], without its version suffix, or null. */
    fun arxivIdInText(text: String): String? {
        for (pattern in ARXIV_PATTERNS) {
            // New-style IDs are tried before old-style `hep-th/9901001` ones. Group 1 stops before
            // `vN`, so the version is never returned.
            pattern.find(text)?.groupValues?.get(1)?.let { return it }
        }
        return null
    }

    /** The same extraction applied to a link-annotation URL string. */
    fun arxivIdInUrlString(url: String): String? = arxivIdInText(url)

    /** Identifiers from just the file: a bare arXiv id, a bare DOI (possibly `_`-encoded), or a title. */
    fun identifiers(filename: String): PaperIdentifiers {
        val stem = PaperFilenameSanitizer.stem(filename).trim()
        if (stem.isEmpty()) return PaperIdentifiers()

        // Example: a stem `2603.28608v2` gives `2603.28608`.
        if (ARXIV_STEM.matches(stem)) {
            return PaperIdentifiers(arxiv = stem.replace(ARXIV_VERSION, ""), source = Source.FILENAME)
        }

        // `10.1000_xyz.pdf` stands for the DOI `10.1000/xyz`.
        if (stem.lowercase().startsWith("10.") && stem.contains('_')) {
            // Only the first underscore becomes a slash: `10.1000_abc_def` gives
            // `10.1000/abc_def`.
            normalizeDoi(stem.replaceFirst("_", "/"))?.let {
                return PaperIdentifiers(doi = it, source = Source.FILENAME)
            }
        }
        doiInText(stem)?.let { return PaperIdentifiers(doi = it, source = Source.FILENAME) }
        arxivIdInText(stem)?.let { return PaperIdentifiers(arxiv = it, source = Source.FILENAME) }

        // Underscores act as word separators for the word count below.
        val title = plausibleFilenameTitle(stem.replace('_', ' '))
        return PaperIdentifiers(titleGuess = title, source = if (title != null) Source.FILENAME else null)
    }

    /** The text run(s) with the largest point size on the first page, or null. */
    fun largestTypeHeading(runs: List<PaperPdfText.TextRun>): String? {
        if (runs.isEmpty()) return null
        val peak = runs.maxOf { it.pointSize }
        // A non-positive peak means the runs carry no usable size.
        if (peak <= 0) return null
        // Runs within half a point of the peak count as the heading, in their original order, so a
        // title split across runs of 17.9 and 18.0 points is joined.
        val atTopSize = runs.filter { abs(it.pointSize - peak) < 0.5 }
        return plausibleTitle(join(atTopSize.map { it.text }))
    }

    /** A clean filename-derived title, or null for empties, junk and generic stems. */
    fun plausibleFilenameTitle(raw: String): String? {
        val title = plausibleTitle(raw) ?: return null
        // The set is checked against the lowercased title, so its entries must stay lowercase.
        if (title.lowercase() in GENERIC_STEMS) return null

        val wordCount = WHITESPACE.split(title).count { it.isNotEmpty() }
        // For Western-style text, "Attention Is All You Need" is a title; a one-word stem like
        // `download` is not. CJK titles may be very short but they are still titles.
        if (wordCount >= 2) return title
        // A single word still passes when any character is above U+2E80. plausibleTitle still
        // demands at least 8 characters.
        if (title.any { it.code > 0x2E80 }) return title
        return null
    }

    /** Join fragments with one space, except between CJK characters where a space would be wrong. */
    private fun join(pieces: List<String>): String {
        val result = StringBuilder()
        for (raw in pieces) {
            val piece = raw.trim()
            if (piece.isEmpty()) continue
            if (result.isNotEmpty()) {
                val previous = result.last()
                // The space is dropped only when both sides are CJK: `深層`+`学習` gives `深層学習`, while
                // `Deep`+`Learning` gives `Deep Learning`.
                if (!previous.isCjk() || !piece[0].isCjk()) result.append(' ')
            }
            result.append(piece)
        }
        // Collapse inner whitespace runs to single spaces.
        return WHITESPACE.split(result.toString()).filter { it.isNotEmpty() }.joinToString(" ")
    }

    /** The trimmed [raw] if it reads like a title; null for wrong lengths, junk and file-extension-shaped titles. */
    fun plausibleTitle(raw: String): String? {
        val title = raw.trim()
        // Bounds are inclusive: 8 to 300 characters after trimming.
        if (title.length < 8 || title.length > 300) return null
        val lower = title.lowercase()
        if (lower.startsWith("microsoft word -") || lower.startsWith("untitled")) return null
        if (EXPORT_SUFFIXES.any { lower.endsWith(it) }) return null
        if (title.none { it.isLetter() }) return null
        // A title that is exactly half digits is rejected too: `1234abcd` is 4 of 8.
        if (title.count { it.isDigit() }.toDouble() / title.length >= 0.5) return null
        return title
    }

    /** True for kana, ideographs and halfwidth katakana. */
    private fun Char.isCjk(): Boolean = when (this) {
        in '\u3040'..'\u30FF',   // Hiragana + Katakana
        in '\u3400'..'\u4DBF',   // CJK Ext A
        in '\u4E00'..'\u9FFF',   // CJK Unified
        in '\uF900'..'\uFAFF',   // Compatibility
        in '\uFF66'..'\uFF9F',   // Halfwidth katakana
        -> true
        else -> false
    }
}

package com.bradania.zotero.export

import android.os.Build
import com.bradania.zotero.annotations.StoredHighlight
import com.bradania.zotero.cite.CitationKeyForm
import com.bradania.zotero.cite.CitationKeys
import com.bradania.zotero.cite.CitedPaper
import com.bradania.zotero.reader.MarkupNotes
import com.bradania.zotero.reader.PageLabels
import com.bradania.zotero.util.nowIso
import java.io.File
import java.time.Instant
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/** The `zotero://select` link of an item: with a group id → groups path. */
internal fun zoteroSelectUri(itemKey: String, groupId: String?): String =
    if (groupId.isNullOrEmpty()) "zotero://select/library/items/$itemKey"
    else "zotero://select/groups/$groupId/items/$itemKey"

/**
 * Exports one paper's notes: `<Title>-notes.md` plus a JSON bundle, and the
 * Zotero-note HTML for the same annotations.
 */
class NotesExport(
    private val highlights: List<StoredHighlight>,
    private val paper: Paper,
    private val pages: PageLabels = PageLabels.NONE,
) {
    data class Paper(
        val fileId: String,
        val title: String,
        val authors: List<String> = emptyList(),
        val year: Int? = null,
        val doi: String? = null,
        /** Zotero item key; null for unmirrored papers. */
        val zoteroItemKey: String? = null,
        val arxiv: String? = null,
        val zoteroGroupId: String? = null,
        /** Citation key (`CitationKeys.keyFor`) used in the Markdown header. */
        val citationKey: String? = null,
    ) {
        companion object {
            /** Facts-only `CitedPaper` mapping, no `citationKey`. */
            fun facts(paper: CitedPaper) = Paper(
                fileId = paper.fileId,
                title = paper.title,
                authors = paper.metadata?.authors.orEmpty()
                    .map { it.trim() }.filter { it.isNotEmpty() },
                year = paper.metadata?.year,
                doi = paper.metadata?.doi?.trim()?.takeIf { it.isNotEmpty() },
                // Zotero identity is only carried for non-local papers.
                zoteroItemKey = paper.documentId.takeIf { !paper.isLocal },
                arxiv = paper.metadata?.arxiv?.trim()?.takeIf { it.isNotEmpty() },
                zoteroGroupId = paper.groupId?.takeIf { it.isNotEmpty() && !paper.isLocal },
            )

            /** [facts] plus the paper's citation key. */
            fun of(paper: CitedPaper) = facts(paper).copy(citationKey = CitationKeys.keyFor(paper))
        }
    }

    /**
     * Rows sharing an id count as one note.
     */
    val noteCount: Int get() = highlights.distinctBy { it.id }.size
    val baseName: String = safeName(paper.title)

    /** Live annotations: de-duped, ordered by page, then by the first rect's top (descending). */
    private val liveNotes: List<StoredHighlight>
        get() = highlights.distinctBy { it.id }
            .sortedWith(compareBy({ it.pageIndex }, { -(it.pageRects.firstOrNull()?.top?.toInt() ?: 0) }))

    /**
     * The alpha byte is masked off, so 0x80FF8800 prints as "#ff8800", in lowercase and always six
     * digits.
     */
    private fun colorHex(argb: Int) = String.format("#%06x", argb and 0xFFFFFF)
    /** The reader note attached to a markup annotation, if any. */
    private fun comment(markupId: String): String? =
        markupNotes[markupId]?.readerNote
    /**
     * Lazy, so the markup-to-note map is built once, on the first comment lookup.
     */
    private val markupNotes: Map<String, StoredHighlight> by lazy { MarkupNotes.notesByMarkup(highlights) }

    /** The exported markdown: a title header, then one `## p.N` section per page with annotations. */
    fun markdown(links: Boolean = false): String {
        val b = StringBuilder()
        val byPage = highlights.groupBy { it.pageIndex }.toSortedMap()
        // Header: title, then "Author, Year — key" when the paper has a citation key.
        b.append("# $baseName").append("\n\n")
        paper.citationKey?.let { key ->
            val ref = shortReference()
            // With no authors and no year the reference is empty, and the header is just the
            // wrapped key.
            val header = listOfNotNull(ref.ifEmpty { null }, CitationKeyForm.current.wrap(key))
                .joinToString(" — ")
            b.append(header).append("\n\n")
        }
        for ((page, anns) in byPage) {
            // Duplicate ids are removed only within one page, so an id stored on two pages is
            // listed under both. Rows keep their input order here, unlike the rect-top order used
            // by the bundle.
            val section = anns.distinctBy { it.id }.flatMap { h ->
                val suffix = if (links) NotesLink.suffix(
                    paper.zoteroItemKey, paper.fileId, paper.zoteroGroupId, page, h.remoteKey,
                ) else ""
                NotesMarkdownRow.lines(
                    h.kind, h.text, NotesMarkdownRow.isArea(h.kind, h.pageRects),
                    if (h.kind != "sticky_note") comment(h.id) else null, suffix,
                )
            }
            // A page whose rows produce no lines gets no heading at all.
            if (section.isNotEmpty()) {
                // Printed page label, with the PDF page added when the two differ.
                val num = pages.cite(page)
                // The page index is zero-based, so index 4 adds " (PDF p.5)" when its printed
                // label differs.
                val span = if (pages.differs(page)) " (PDF p.${page + 1})" else ""
                b.append("## p.$num$span").append("\n\n")
                for (line in section) {
                    b.append(line).append('\n')
                }
                b.append('\n')
            }
        }
        return b.toString()
    }

    /** CSL-JSON item for the paper. */
    @Throws(JSONException::class)
    fun cslItem(): JSONObject {
        // Falls back to fileId so the CSL id is never null. bundle() uses the same fallback, so
        // each note's itemId matches this id.
        val zoteroKey = paper.zoteroItemKey ?: paper.fileId
        // Resolvable URL: the DOI, failing that the arXiv id; omitted when neither exists.
        val url: String? = paper.doi?.let { "https://doi.org/$it" }
            ?: paper.arxiv?.let { id -> "https://arxiv.org/abs/$id" }
        val item = JSONObject()
            .put("id", zoteroKey).put("type", "article-journal").put("title", paper.title)
            .put("author", JSONArray(paper.authors.map { cslName(it) }))
        // CSL date-parts is an array of arrays, so the year 2021 is written as [[2021]].
        paper.year?.let { item.put("issued", JSONObject().put("date-parts", JSONArray().put(JSONArray().put(it)))) }
        paper.citationKey?.let { item.put("citation-key", it) }
        paper.doi?.let { item.put("DOI", it) }
        url?.let { item.put("url", it) }
        // putOpt skips null values, so unmirrored papers carry none of the three x-zotero keys.
        return item
            .putOpt("x-zotero-item-key", paper.zoteroItemKey)
            .putOpt("x-zotero-group-id", paper.zoteroGroupId)
            .putOpt("x-zotero-select-uri",
                paper.zoteroItemKey?.let { zoteroSelectUri(it, paper.zoteroGroupId) })
            .put("x-scholar-file-id", paper.fileId)
    }

    /** zotero://select for the paper's item (null for unmirrored papers). */
    fun zoteroSelectUri(): String? =
        paper.zoteroItemKey?.let { zoteroSelectUri(it, paper.zoteroGroupId) }

    /** JSON bundle (schemaVersion 1): the paper's CSL item plus its live notes. */
    @Throws(JSONException::class)
    fun bundle(): JSONObject {
        val zoteroKey = paper.zoteroItemKey ?: paper.fileId
        // liveNotes is a getter, so this sorts a fresh copy on every call.
        val notes = JSONArray(liveNotes.map {
            JSONObject()
                .put("id", it.id).put("itemId", zoteroKey).put("kind", it.kind)
                .put("page", it.pageIndex + 1)
                .putOpt("pageLabel", pages.printed(it.pageIndex))
                .put("sectionPath", JSONArray())
                .putOpt("text", it.text)
                .putOpt("comment", if (it.kind == "sticky_note") null else comment(it.id))
                .put("color", colorHex(it.colorArgb))
                // Prefer the stored creation time; older rows fall back to now.
                .put("createdAt", it.createdAt ?: nowIso())
                .putOpt("zoteroSelectURI", zoteroSelectUri())
                .put("bradaniaURI", "bradania://annotation/${it.id}")
        })
        // exportedAt is taken separately from the per-note fallback times, so the two may differ.
        return JSONObject()
            .put("schemaVersion", 1).put("exportedAt", nowIso())
            .put("source", "$sourcePlatform (${Build.MODEL})")
            .put("items", JSONArray().put(cslItem()))
            .put("notes", notes)
    }

    /**
     * Zotero-note HTML for this paper's annotations, rendered from a [NotesBundle].
     * [now] is injectable so callers can pin the clock.
     *
     * [structure]: the sidecar parsed from the item's note, or null when there is none.
     */
    fun zoteroNoteHtml(structure: NotesStructure? = null, now: Instant = Instant.now()): String {
        // One annotation per id; rects of all rows with that id are merged.
        val annotations = highlights.groupBy { it.id }.map { (id, rows) ->
            NotesBundleBuilder.Annotation(
                id = rows.first().id, kind = rows.first().kind,
                rects = rows.flatMap { h -> h.pageRects.map { r ->
                    // Normalize so that left ≤ right and top ≤ bottom.
                    NotesStructure.Rect(h.pageIndex + 1, minOf(r.left, r.right), minOf(r.top, r.bottom),
                        maxOf(r.left, r.right), maxOf(r.top, r.bottom))
                } },
                text = rows.first().text,
                comment = rows.first().comment, colorArgb = rows.first().colorArgb,
                createdAt = rows.first().createdAt,
            )
        }
        val bundle = NotesBundleBuilder.build(
            NotesBundleBuilder.Paper(paper.fileId, paper.title, paper.authors, paper.year, paper.doi, paper.arxiv, paper.zoteroItemKey, paper.zoteroGroupId),
            annotations, structure, "$sourcePlatform (${Build.MODEL})", now,
        )
        // Only the first item of the built bundle is rendered.
        return ZoteroNoteHtmlRenderer.render(bundle.items.first(), bundle)
    }

    /**
     * Gives "Smith et al., 2020" for several authors, "Smith, 2020" for one, "2020" with no
     * authors, and "" when neither authors nor year are known.
     */
    private fun shortReference(): String {
        val who = paper.authors.firstOrNull()?.let { if (paper.authors.size > 1) "$it et al." else it }
        val year = paper.year?.toString()
        return listOfNotNull(who, year).joinToString(", ")
    }

    /** Write both targets into [dir]; returns the written files. */
    @Throws(JSONException::class)
    fun writeTo(dir: File): List<File> {
        dir.mkdirs()
        // The Markdown file is written without links, and both files overwrite any existing ones
        // with the same names.
        val md = File(dir, "$baseName-notes.md").apply { writeText(markdown()) }
        val json = File(dir, "$baseName-notes-bundle.json").apply { writeText(bundle().toString(2)) }
        return listOf(md, json)
    }

    companion object {
        /** Platform name written into the bundle's `source`. */
        var sourcePlatform = "Android"

        fun safeName(title: String): String {
            // Characters not allowed in Windows file names, plus control characters, become
            // spaces. Whitespace runs then collapse, and trailing dots are dropped before the
            // 80-character cut. The result is trimmed again because the cut can end on a space.
            // For example, "A/B: test..." becomes "A B test", and a title with nothing left
            // becomes "notes".
            val replaced = title.replace(Regex("[\\\\/:*?\"<>|\\p{Cntrl}]"), " ")
            return replaced.replace(Regex("\\s+"), " ").trim()
                .trimEnd('.').take(80).trim().ifEmpty { "notes" }
        }

        /**
         * CSL name: "Family, Given" → {family, given}; "Given Family" → split on the
         * last word; anything else → literal.
         */
        fun cslName(raw: String): JSONObject {
            val s = raw.trim()
            val comma = s.indexOf(',')
            if (comma >= 0) {
                val family = s.substring(0, comma).trim()
                val given = s.substring(comma + 1).trim()
                // A name like ", Marie" has no family part, so it is kept whole as a literal
                // instead of yielding an empty family.
                if (family.isEmpty()) return JSONObject().put("literal", s)
                return JSONObject().put("family", family).apply {
                    if (given.isNotEmpty()) put("given", given)
                }
            }
            // Only the first comma counts, so "Smith, Jr., John" gives family "Smith" and given
            // "Jr., John". Without a comma, "Jean van Heijenoort" gives family "Heijenoort" and
            // given "Jean van", while a single word like "Plato" stays literal.
            val parts = s.split(" ").filter { it.isNotEmpty() }
            if (parts.size < 2) return JSONObject().put("literal", s)
            return JSONObject().put("family", parts.last()).put("given", parts.dropLast(1).joinToString(" "))
        }
    }
}

package com.bradania.zotero.export

import com.bradania.zotero.annotations.AnnotationKind
import java.time.Instant
import kotlin.math.abs

/**
 * Builds the CSL-aligned [NotesBundle] for a paper and its annotations.
 *
 * Algorithm:
 *  - readingOrder: page asc · Y desc (PDF origin is bottom-left, top of page = highest y) ·
 *    X asc; within two points of Y → X asc.
 *  - section attribution via [BlockOwnerIndex]:
 *      text quads (kind not point-anchored): quad-INTERSECTION owner, the largest intersection
 *        area wins; on equal area the first in document order wins.
 *      point-anchored: midpoint-owns-rect; ties → first.
 *      Non-text blocks (figure/table) own nothing; no owning block → section_path [] / block_id null.
 */
object NotesBundleBuilder {

    /** The CSL-JSON source item a bundle's annotations refer to. */
    data class Paper(
        val fileId: String,
        val title: String,
        val authors: List<String> = emptyList(), // "Family, Given"
        val year: Int? = null,
        val doi: String? = null,
        val arxiv: String? = null,
        val zoteroItemKey: String? = null,
        val zoteroGroupId: String? = null,
    )

    /** An annotation to be bundled. */
    data class Annotation(
        val id: String,
        val kind: String,
        val rects: List<NotesStructure.Rect>,
        val text: String?,
        val comment: String?,
        val colorArgb: Int,
        val createdAt: String?,      // absent ⇒ "now"
    ) {
        /**
         * With no rects the annotation counts as page 1, so it sorts and looks up blocks there.
         */
        val primaryPage: Int get() = rects.firstOrNull()?.page ?: 1
    }

    /** Vertical band, in PDF points, around a block within which a point is still owned by it. */
    const val VERTICAL_TOLERANCE = 12f

    fun build(
        paper: Paper,
        annotations: List<Annotation>,
        structure: NotesStructure?,
        source: String,
        now: Instant = Instant.now(),
    ): NotesBundle {
        val item = cslItem(paper)
        // Without a structure no note gets an owner: every sectionPath is empty and every blockId
        // is null.
        val index = structure?.let { BlockOwnerIndex(it) }
        val ordered = readingOrder(annotations)
        val notes = ordered.map { ann ->
            val owner = index?.let { owningBlock(ann, it) }
            BundleNote(
                id = ann.id,
                itemId = item.id,
                kind = ann.kind,
                page = ann.primaryPage,
                sectionPath = owner?.sectionPath.orEmpty(),
                blockId = owner?.id,
                text = ann.text?.trim()?.takeIf { it.isNotEmpty() },
                comment = ann.comment?.trim()?.takeIf { it.isNotEmpty() },
                color = hex(ann.colorArgb),
                createdAt = ann.createdAt ?: now.toString(),
                zoteroSelectUri = item.zoteroSelectUri,
                bradaniaUri = "bradania://annotation/${ann.id}",
            )
        }
        return NotesBundle(
            exportedAt = now,
            source = source,
            items = listOf(item),
            notes = notes,
        )
    }

    /**
     * The block whose region contains this annotation, or null.
     */
    fun owningBlock(ann: Annotation, index: BlockOwnerIndex): NotesStructure.Block? {
        // Every page this annotation touches contributes candidates, so a highlight spanning a
        // page break can match blocks on either page.
        val pageKinds = ann.rects.map { it.page }

        if (AnnotationKind.isPointAnchored(ann.kind)) {
            // Only the first rect is used; any later rects are ignored for point-anchored kinds.
            val p = ann.rects.firstOrNull() ?: return null
            val mx = (p.minX + p.maxX) / 2f
            val my = (p.minY + p.maxY) / 2f
            // Of the candidates whose union rect owns the midpoint, the nearest in x wins (0 within
            // its x range), so a note in the right column is not given to the left-column block
            // level with it; on equal distance the first in document order is kept.
            return index.candidates(listOf(ann.primaryPage)).mapNotNull { blk ->
                val r = unionRect(blk, ann.primaryPage) ?: return@mapNotNull null
                if (owns(mx, my, r)) blk to maxOf(r.minX - mx, mx - r.maxX, 0f) else null
            }.minByOrNull { it.second }?.first
        }

        // Text quads: quad-intersection; the larger intersection area wins, and on equal area
        // the first candidate in document order is kept (only a strictly greater area replaces it).
        val cands = index.candidates(pageKinds)
        var best: NotesStructure.Block? = null
        var bestArea = 0f
        for (blk in cands) {
            var area = 0f
            for (q in blk.quads) for (rect in ann.rects) {
                if (rect.page != q.page) continue
                val ox = minOf(rect.maxX, q.maxX) - maxOf(rect.minX, q.minX)
                val oy = minOf(rect.maxY, q.maxY) - maxOf(rect.minY, q.minY)
                // Rects that only touch add zero area here, and the area > 0 check below then
                // skips them.
                if (ox >= 0 && oy >= 0) area += ox * oy
            }
            if (area > 0) {
                // Only a strictly greater area replaces best, so the earlier block in document
                // order wins ties.
                if (best == null || area > bestArea) {
                    best = blk; bestArea = area
                }
            }
        }
        return best
    }

    /** Point-in-rect with a vertical tolerance band. */
    private fun owns(x: Float, y: Float, r: NotesStructure.Rect): Boolean {
        // A rect with zero width and zero height owns nothing, even with the tolerance band.
        if (!(r.height > 0 || r.width > 0)) return false
        // Half-open bounds: a point on maxX or maxY is not inside the rect itself.
        if (x >= r.minX && x < r.maxX && y >= r.minY && y < r.maxY) return true
        // Outside the rect, a y within VERTICAL_TOLERANCE of it is still owned whatever x is, e.g.
        // 10 points above maxY.
        if (y >= r.minY - VERTICAL_TOLERANCE && y <= r.maxY + VERTICAL_TOLERANCE) return true
        return false
    }

    /** Union bbox of [blk]'s quads on [page], or null if it has none there. */
    private fun unionRect(blk: NotesStructure.Block, page: Int): NotesStructure.Rect? {
        val qs = blk.quads.filter { it.page == page }
        val first = qs.firstOrNull() ?: return null
        return qs.drop(1).fold(first) { u, r ->
            NotesStructure.Rect(
                page,
                minOf(u.minX, r.minX), minOf(u.minY, r.minY),
                maxOf(u.maxX, r.maxX), maxOf(u.maxY, r.maxY),
            )
        }
    }

    /**
     * Precomputed "page → indices of candidate blocks" for lookup of owner blocks. Figure/table
     * blocks and blocks without quads are left out.
     */
    class BlockOwnerIndex(structure: NotesStructure) {
        private val blocks = structure.blocks
        private val indicesByPage: Map<Int, List<Int>>

        init {
            val byPage = HashMap<Int, MutableList<Int>>()
            blocks.forEachIndexed { i, b ->
                if (b.kind == "figure" || b.kind == "table") return@forEachIndexed // point owners: none
                if (b.quads.isEmpty()) return@forEachIndexed
                val pages = b.quads.map { it.page }.toSet()
                for (pg in pages) byPage.getOrPut(pg) { mutableListOf() }.add(i)
            }
            indicesByPage = byPage
        }

        /** Candidate blocks across [pages], in original document order. */
        fun candidates(pages: Collection<Int>): List<NotesStructure.Block> {
            // The sorted set removes a block listed under several pages and restores document
            // order by index.
            val set = pages.toSet().flatMap { indicesByPage[it] ?: emptyList() }.toSortedSet()
            return set.map { blocks[it] }
        }
    }

    fun cslItem(paper: Paper): CslItem {
        val key = paper.zoteroItemKey
        val group = paper.zoteroGroupId?.takeIf { it.isNotEmpty() }
        // A select URI exists only with an item key; an empty group id falls back to the personal
        // library form.
        val select = key?.let {
            if (group != null) "zotero://select/groups/$group/items/$it"
            else "zotero://select/library/items/$it"
        }
        val trimmedTitle = paper.title.trim()
        return CslItem(
            id = key ?: paper.fileId,
            type = "article-journal",
            title = trimmedTitle.ifEmpty { paper.title },
            author = paper.authors.map { parseName(it) },
            year = paper.year,
            doi = paper.doi?.takeIf { it.isNotEmpty() },
            url = paper.doi?.takeIf { it.isNotEmpty() }?.let { "https://doi.org/$it" }
                ?: paper.arxiv?.takeIf { it.isNotEmpty() }?.let { "https://arxiv.org/abs/$it" },
            zoteroItemKey = key,
            zoteroGroupId = group,
            zoteroSelectUri = select,
            bradaniaFileId = paper.fileId,
        )
    }

    /** "Family, Given" → CSL name; without a comma, the last token is taken as the family name. */
    fun parseName(raw: String): CslItem.Name {
        val s = raw.trim()
        val comma = s.indexOf(',')
        if (comma >= 0) {
            val family = s.substring(0, comma).trim()
            val given = s.substring(comma + 1).trim()
            // A name with a leading comma, such as ", Ada", is kept whole as a literal.
            return if (family.isEmpty()) CslItem.Name(literal = s)
            else CslItem.Name(family = family, given = given.ifEmpty { null })
        }
        // "Ada King Lovelace" gives family "Lovelace" and given "Ada King"; a single token becomes
        // a literal.
        val tokens = s.split(' ').filter { it.isNotEmpty() }
        if (tokens.size >= 2) {
            return CslItem.Name(family = tokens.last(), given = tokens.dropLast(1).joinToString(" "))
        }
        return CslItem.Name(literal = s)
    }

    /** Page asc, then Y desc (top of page first), then X asc. */
    private fun readingOrderBefore(a: Annotation, b: Annotation): Boolean {
        if (a.primaryPage != b.primaryPage) return a.primaryPage < b.primaryPage
        val ay = a.rects.firstOrNull()?.maxY ?: 0f
        val by = b.rects.firstOrNull()?.maxY ?: 0f
        // Y values within 2 points count as the same line and fall through to the X comparison.
        if (abs(ay - by) > 2f) return ay > by // descending Y
        val ax = a.rects.firstOrNull()?.minX ?: 0f
        val bx = b.rects.firstOrNull()?.minX ?: 0f
        return ax < bx
    }

    /** A stable insertion sort, scanning back from the end of the already ordered list. */
    private fun readingOrder(annotations: List<Annotation>): List<Annotation> {
        val out = ArrayList<Annotation>(annotations.size)
        for (a in annotations) {
            var pos = out.size
            // The scan stops at the first element a does not strictly precede, so equal
            // annotations keep their input order.
            while (pos > 0 && readingOrderBefore(a, out[pos - 1])) pos--
            out.add(pos, a)
        }
        return out
    }

    /**
     * Alpha is dropped: 0x80336699 becomes "#336699".
     */
    private fun hex(argb: Int): String = "#%06x".format(argb and 0xFFFFFF)
}

package com.bradania.zotero.annotations

import com.bradania.zotero.core.CoreGlyphRuns
import com.bradania.zotero.pdf.PageGlyphCharacters
import java.text.Normalizer
import org.json.JSONArray
import org.json.JSONObject

/**
 * The glyph address an anchor keeps across reopen.
 *
 * An address is only replayed under the text-extraction version that recorded it, and only
 * when the glyphs it points at still spell the anchor's words.
 */
object AnchorGlyphAddress {

    /**
     * Positions carry 1-based page numbers; this compares them against a 0-based page index.
     */
    fun rects(positions: List<AnnotationPosition>, page: Int): List<DoubleArray> =
        positions.filter { it.page - 1 == page }
            .map { doubleArrayOf(it.topLeftX, it.topLeftY, it.bottomRightX, it.bottomRightY) }

    /**
     * Comparable text: NFKC-normalised, with spacing, control characters, soft hyphens,
     * replacement characters and hyphens removed.
     */
    fun comparable(text: CharSequence): String {
        // NFKC folds compatibility forms first, so a ligature glyph compares equal to its separate
        // letters.
        val nfkc = Normalizer.normalize(text, Normalizer.Form.NFKC)
        val out = StringBuilder(nfkc.length)
        var i = 0
        while (i < nfkc.length) {
            val cp = nfkc.codePointAt(i)
            i += Character.charCount(cp)
            if (Character.isWhitespace(cp) || Character.isSpaceChar(cp) ||
                Character.isISOControl(cp)
            ) {
                continue
            }
            if (cp == 0x00AD || cp == 0x02) continue
            // Replacement and non-characters carry no letter.
            if (cp == 0xFFFD || cp == 0xFFFE || cp == 0xFFFF) continue
            // Hyphen-minus, hyphen and non-breaking hyphen are dropped, so a word split across a
            // line still matches the unsplit word.
            if (cp == 0x002D || cp == 0x2010 || cp == 0x2011) continue
            out.appendCodePoint(cp)
        }
        return out.toString()
    }

    /** Same characters, in the same order or in any order. */
    fun spellsTheSame(spelled: CharSequence, words: CharSequence): Boolean {
        val x = comparable(spelled)
        val y = comparable(words)
        // Text that normalises to nothing never matches, so an address is never accepted on empty
        // evidence.
        if (x.isEmpty() || y.isEmpty()) return false
        if (x == y) return true
        // Below this point the check accepts the same code points in any order, e.g. "ab" against
        // "ba", but only at equal length.
        if (x.length != y.length) return false
        return x.codePoints().sorted().toArray()
            .contentEquals(y.codePoints().sorted().toArray())
    }

    /** The words an anchor is decided by. */
    fun words(subject: AnchorSubject): String? = subject.text

    /**
     * Decide an address from a subject's own geometry and words, or null when the glyphs found
     * there do not spell the words.
     */
    suspend fun decide(
        positions: List<AnnotationPosition>,
        words: String?,
        pages: Pages,
    ): AnchorGlyphs? {
        if (words.isNullOrEmpty() || comparable(words).isEmpty()) return null
        val spelled = StringBuilder()
        val address = mutableListOf<AnchorGlyphs.Page>()
        // -1 means no page has been read yet; the first page fixes the version.
        var version = -1
        positions.map { it.page - 1 }
            .distinct()
            .sorted()
            .forEach { page ->
                if (page < 0) return null
                // Any page without runs or characters fails the whole address, not just that page.
                val runs = pages.runs(page, rects(positions, page)) ?: return null
                // All pages of one address have to come from the same extraction version.
                if (runs.runs.isEmpty() || (version >= 0 && runs.version != version)) return null
                version = runs.version
                val characters = pages.characters(page) ?: return null
                spelled.append(characters.spell(characters.characters(runs.glyphs)))
                address += AnchorGlyphs.Page.of(page, runs)
            }
        // Empty positions leave no pages, so no address is decided.
        if (address.isEmpty()) return null
        return if (spellsTheSame(spelled, words)) AnchorGlyphs(version, address) else null
    }

    /**
     * Does the address still hold: same pages, same version, and the same runs on every page.
     */
    suspend fun holds(address: AnchorGlyphs, positions: List<AnnotationPosition>, pages: Pages): Boolean {
        val pageNumbers = positions.map { it.page - 1 }.distinct().sorted()
        // The stored pages and the current positions' pages must be exactly the same set.
        if (address.pages.map { it.page }.sorted() != pageNumbers) return false
        address.pages.forEach { page ->
            val runs = pages.runs(page.page, rects(positions, page.page)) ?: return false
            if (runs.version != address.v || AnchorGlyphs.Page.of(page.page, runs) != page) return false
        }
        return true
    }

    /**
     * Plan a repair pass: for every subject whose address no longer holds, a freshly decided
     * one.
     *
     * Subjects whose key is already in [settled] are skipped. Only decisions that differ from
     * the stored address are returned.
     */
    suspend fun plan(
        subjects: List<AnchorSubject>,
        sha1: String,
        pages: Pages,
        settled: MutableSet<String>? = null,
    ): List<Entry> = subjects.mapNotNull { subject ->
        val key = key(subject, sha1) ?: return@mapNotNull null
        // A key already in the shared set is skipped, so each decision is made once per set even
        // across calls.
        if (settled != null && !settled.add(key)) return@mapNotNull null
        // An address that still holds needs no rewrite.
        if (subject.glyphs != null && holds(subject.glyphs, subject.positions, pages)) {
            return@mapNotNull null
        }
        val decided = decide(subject.positions, words(subject), pages)
        // A null decision against a stored address becomes a withdrawal entry; an unchanged
        // decision yields no entry.
        if (decided == subject.glyphs) null
        else Entry(subject.id, subject.positions, decided)
    }

    /** Key of one decision, or null when the subject is not text markup anchored to this source. */
    fun key(subject: AnchorSubject, sha1: String): String? {
        if (sha1.isEmpty() || !AnnotationKind.isTextMarkup(subject.kind) ||
            subject.positions.isEmpty() || subject.anchor?.sourceContentSha1 != sha1
        ) return null
        // Positions and stored glyphs are part of the key, so a subject whose geometry or address
        // changed is planned again.
        return subject.id + '|' + subject.positions + '|' + subject.glyphs
    }

    /**
     * The batch writer's wire shape.
     *
     * `null` rather than `{}` where an address is withdrawn.
     */
    fun toWireJson(sha1: String, entries: List<Entry>): JSONObject = JSONObject()
        .put("sourceContentSha1", sha1)
        .put(
            "glyphs",
            JSONArray(entries.map { entry ->
                JSONObject()
                    .put("localId", entry.localId)
                    .put(
                        "positions",
                        JSONArray(entry.positions.map(AnnotationPosition::toWireJson)),
                    )
                    .put("glyphs", entry.glyphs?.toJson() ?: JSONObject.NULL)
            }),
        )

    /**
     * The character ranges a stored address covers on one page, or null when the page's runs
     * no longer match the recorded version, count and digest.
     */
    suspend fun land(
        address: AnchorGlyphs, page: Int, pages: Pages,
    ): List<IntRange>? {
        val stored = address.page(page) ?: return null
        // With no rects, runs are read for the whole page and checked by count and digest.
        val now = pages.runs(page, emptyList()) ?: return null
        if (now.version != address.v || now.count != stored.count || now.digest != stored.digest) {
            return null
        }
        val characters = pages.characters(page) ?: return null
        val run = characters.characters(stored.glyphs()) ?: return null
        val ranges = PageGlyphCharacters.runs(run)
        // A page whose address covers no characters counts as not landing.
        return ranges.takeIf { it.isNotEmpty() }
    }

    /** A planned rewrite: address where glyphs belong, withdrawal where they do not. */
    data class Entry(
        val localId: String,
        val positions: List<AnnotationPosition>,
        val glyphs: AnchorGlyphs?,
    )

    interface Pages {
        suspend fun runs(page: Int, rects: List<DoubleArray>): CoreGlyphRuns?
        suspend fun characters(page: Int): PageGlyphCharacters?
    }
}

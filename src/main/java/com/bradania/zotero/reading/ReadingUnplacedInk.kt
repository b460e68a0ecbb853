package com.bradania.zotero.reading

import com.bradania.zotero.ink.InkDocText
import com.bradania.zotero.reading.ReadingInkPlacement.BucketEvidence
import com.bradania.zotero.reading.ReadingInkPlacement.Unplaced

/**
 * Quiet, explanatory home for the ink [ReadingInkPlacement] could not attach.
 *
 * Unplaced strokes are grouped per bucket into notes, each carrying the page it is on
 * and, where the bucket's [BucketEvidence] allows, the place the writing sat against.
 *
 * The place is quoted words or an equation number. Never an id, never an offset, never an
 * anchor JSON.
 */
object ReadingUnplacedInk {

    /** Anchored strokes whose anchors are no further apart than this fall into one note. */
    const val CLUSTER_RADIUS = 60

    /** Characters quoted before and after the anchors, and how much further we look for
        a word boundary. */
    const val WORDS_BEFORE = 24
    const val WORDS_AFTER = 40
    const val WORDS_REACH = 12

    /** Longest quote taken around the anchors. */
    const val WORDS_LIMIT = 96

    /** Longest quote taken from the start of a text when no anchors place it. */
    const val HEAD_LIMIT = 72

    /** Localized strings the labels are built from. */
    interface Labels {
        fun page(page: Int): String

        /** Wraps the isolated place text in a sentence saying where the ink was written. */
        fun writtenOn(named: String): String

        /** The word for an equation, followed by its number when there is one. */
        val equation: String
    }

    data class Group(val bucket: Long, val indices: List<Int>, val page: Int?, val reason: String, val anchors: IntRange?) {

        /** Bucket and first stroke index. */
        val id: String get() = "$bucket:${indices.firstOrNull() ?: -1}"
    }

    /** One drawing group, and where (if anywhere) it is written down. */
    data class Note(val id: String, val bucket: Long, val strokeCount: Int, val page: Int?, val place: Place?)

    /**
     * Where a note's writing is. Nothing but words and the equation's own number —
     * and a note with no word of its own carries no place at all.
     */
    sealed class Place {
        /** The passage the writing sat against, as far as the reading says it does. */
        data class Words(val text: String) : Place()

        /** The equation itself; the number is the reading's, and may not exist. */
        data class Equation(val number: String?) : Place()
    }

    private enum class Kind { TEXT, EQUATION, CARD, TRANSLATION, UNKNOWN }

    fun groups(unplaced: List<Unplaced>, clusterRadius: Int = CLUSTER_RADIUS): List<Group> {
        val out = mutableListOf<Group>()
        // A sorted map makes bucket iteration, and so the groups, deterministic.
        for ((bucket, inBucket) in unplaced.groupBy { it.bucket }.toSortedMap()) {
            // Anchored strokes group spatially; any that could not be anchored still owe
            // the reader an explanation, so they get one group of their own rather than a
            // group per stroke.
            var run = mutableListOf<Unplaced>()
            for (u in inBucket.filter { it.anchor != null }.sortedWith(compareBy({ it.anchor }, { it.index }))) {
                val last = run.lastOrNull()
                // Each stroke is compared with the previous one, not the run's first. With radius
                // 60, anchors 0, 50 and 100 all chain into one group.
                if (last != null && u.anchor!! - last.anchor!! > clusterRadius) {
                    group(bucket, run)?.let { out.add(it) }; run = mutableListOf()
                }
                run.add(u)
            }
            group(bucket, run)?.let { out.add(it) }
            // All unanchored strokes of a bucket share one group, whose anchors are null.
            group(bucket, inBucket.filter { it.anchor == null }.sortedBy { it.index })?.let { out.add(it) }
        }
        // Page order first, then bucket, anchor and stroke order.
        return out.sortedWith(compareBy({ it.page ?: Int.MAX_VALUE }, { it.bucket }, { it.anchors?.first ?: Int.MAX_VALUE }, { it.indices.firstOrNull() ?: 0 }))
    }

    private fun group(bucket: Long, us: List<Unplaced>): Group? {
        // An empty list gives no group, so groups() never yields an id ending in -1.
        val first = us.firstOrNull() ?: return null
        val ranges = us.mapNotNull { it.anchor }
        // Page and reason come from the first stroke in the list's sort order, not from the
        // smallest index.
        return Group(bucket, us.map { it.index }.sorted(), first.page, first.reason, ranges.takeIf { it.isNotEmpty() }?.let { IntRange(it.min(), it.max()) })
    }

    fun notes(result: ReadingInkPlacement.Result): List<Note> =
        groups(result.unplaced).map { Note(it.id, it.bucket, it.indices.size, it.page, place(it, result.evidence[it.bucket], result.rowOfBucket[it.bucket])) }

    /**
     * The passage this group of writing sits against, or nothing.
     *
     * Translations get no place; equations carry the row's number; cards quote their caption
     * or the basis text; text quotes the words around the group's anchors.
     */
    internal fun place(group: Group, evidence: BucketEvidence?, row: ReadingItem?): Place? {
        // Unparseable or non-object JSON counts as absent rather than throwing.
        val basis = evidence?.basis?.let { runCatching { InkDocText.parse(it.json.toByteArray()) as? Map<*, *> }.getOrNull() }
        val identity = evidence?.identityJson?.let { runCatching { InkDocText.parse(it.toByteArray()) as? Map<*, *> }.getOrNull() }
        // The identity's own kind wins over the one nested in the basis.
        val kind = (identity?.get("kind") as? String)
            ?: ((basis?.get("identity") as? Map<*, *>)?.get("kind") as? String)
        // A moved basis's text was read at the old place and may not appear anywhere near
        // the new one, so it is not quoted.
        val text = (basis?.takeIf { it["source"] != "moved" })?.get("text") as? String
        // Display-form text is only ever quoted for cards.
        val readable = text?.takeIf { basis?.get("textForm") != "display" }
        val placeKind = when {
            kind == "eq" -> Kind.EQUATION
            kind == "fig" || kind == "tbl" -> Kind.CARD
            kind == "tr" -> Kind.TRANSLATION
            kind != null && ReadingInkPlacement.isTextKind(kind) -> Kind.TEXT
            // No identity kind: the basis itself names what the writing sat beside.
            else -> when (basis?.get("kind")) {
                "equation" -> Kind.EQUATION
                "figure", "table", "caption" -> Kind.CARD
                "paragraph", "reference", "heading" -> Kind.TEXT
                else -> if (basis?.get("region") != null) Kind.CARD else Kind.UNKNOWN
            }
        }
        return when (placeKind) {
            // A translation is independently meaningful; never manufacture anything.
            Kind.TRANSLATION -> null
            // The number is the reading's own, so it is carried only when it was there.
            Kind.EQUATION -> Place.Equation(row?.equationNumber)
            // Captions and labels are reading furniture, so the card itself stands in for its place.
            Kind.CARD -> (row?.captionText ?: text)?.let { head(it) }?.let { Place.Words(it) }
            // Unknown kinds quote only readable text. Cards, by contrast, may quote display-form
            // text.
            Kind.TEXT, Kind.UNKNOWN -> readable?.let {
                (group.anchors?.let { span -> words(it, span) } ?: head(it))?.let { piece -> Place.Words(piece) }
            }
        }
    }

    /**
     * The words around [anchors], widened to whole words within [WORDS_REACH] and capped
     * at [WORDS_LIMIT].
     */
    fun words(text: String, anchors: IntRange): String? {
        val n = text.length
        if (n == 0) return null
        // Anchors past the text are clamped onto its last character, and an inverted range
        // collapses to one character. For length 50 and anchors 80..90, both ends become 49.
        val start = anchors.first.coerceIn(0, n - 1)
        val end = anchors.last.coerceIn(start, n - 1)
        val from0 = (start - WORDS_BEFORE).coerceAtLeast(0)
        // The end is exclusive, hence the +1 past the last anchored character.
        val to0 = (end + 1 + WORDS_AFTER).coerceAtMost(n)
        // The reading's unit is the word, not the character.
        var from = from0
        var to = to0
        // Widen left only until whitespace is found within WORDS_REACH characters. If none is
        // found, fall back to from0 and cut mid-word. With from0 = 30 and a 15-letter word ending
        // there, the cut stays at 30.
        while (from > 0 && !text[from - 1].isWhitespace() && from0 - from < WORDS_REACH) from--
        if (from > 0 && !text[from - 1].isWhitespace()) from = from0
        // This mirrors the left widening, with to as an exclusive end.
        while (to < n && !text[to].isWhitespace() && to - to0 < WORDS_REACH) to++
        if (to < n && !text[to].isWhitespace()) to = to0
        // The cap keeps from fixed and trims the right end. That end then gets an ellipsis even if
        // it had landed on a word boundary.
        if (to - from > WORDS_LIMIT) to = from + WORDS_LIMIT
        return text.piece(from, to)
    }

    /** The start of [text], cut at a word boundary near [HEAD_LIMIT]. */
    fun head(text: String): String? =
        if (text.length <= HEAD_LIMIT) text.piece(0, text.length) else {
            var to = HEAD_LIMIT
            // Look back at most WORDS_REACH characters (to 60) for whitespace. The text is longer
            // than HEAD_LIMIT here, so text[HEAD_LIMIT] is always in range.
            while (to > 0 && !text[to].isWhitespace() && HEAD_LIMIT - to < WORDS_REACH) to--
            text.piece(0, if (text[to].isWhitespace()) to else HEAD_LIMIT)
        }

    /**
     * The text between the two offsets with whitespace collapsed, surrogate pairs kept whole
     * and cut ends marked with an ellipsis.
     */
    private fun String.piece(from0: Int, to0: Int): String? {
        var from = from0
        var to = to0
        if (to <= from) return null
        // An offset between a high and a low surrogate is moved outward so the pair stays whole. A
        // start one past a high surrogate steps back onto it.
        if (from > 0 && from < length && this[from].isLowSurrogate() && this[from - 1].isHighSurrogate()) from--
        if (to < length && to > 0 && this[to].isLowSurrogate() && this[to - 1].isHighSurrogate()) to++
        val inner = substring(from, to).split(Regex("\\s+")).filter { it.isNotEmpty() }.joinToString(" ")
        // Text that is all whitespace yields no piece, so Words never carries an empty string.
        if (inner.isEmpty()) return null
        return buildString {
            // Ellipses mark only ends that fall inside the text, not its real start or end.
            if (from > 0) append('\u2026')
            append(inner)
            if (to < length) append('\u2026')
        }
    }

    fun pageLabel(note: Note, labels: Labels): String? = note.page?.let(labels::page)

    /**
     * The note's place as a directional isolate: its words, or the equation label with its
     * number, so the BiDi layout cannot reorder the surrounding sentence.
     */
    fun placeLabel(note: Note, labels: Labels): String? {
        val inside = when (val place = note.place) {
            is Place.Words -> place.text
            is Place.Equation -> place.number?.let { "${labels.equation} $it" } ?: labels.equation
            null -> return null
        }
        // U+2068 and U+2069 are the Unicode first-strong isolate and pop directional isolate.
        return labels.writtenOn("\u2068$inside\u2069")
    }

    /** The zero-based index of the page the ink sits on, or null without a page from 1 up. */
    fun pdfPageIndex(note: Note): Int? = note.page?.takeIf { it >= 1 }?.let { it - 1 }
}

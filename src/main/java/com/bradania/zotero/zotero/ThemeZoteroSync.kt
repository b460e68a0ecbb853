/*
 * Works out how a theme's text and its Zotero note stand against each other, and writes edits made
 * in the note back into the text. decide compares a stored record with a fresh content hash and
 * the note's version, and onOpen and onSend turn that verdict into an action. merged builds HTML
 * elements for every theme part and aligns them with the elements parsed from the fetched note. It
 * then replaces, inserts or removes line ranges in the text, working from the last unit backward
 * so that earlier line indexes stay valid. The note's trailing references section is left out of
 * the alignment when the theme's own elements carry fewer references headings.
 */
package com.bradania.zotero.zotero

import java.security.MessageDigest

object ThemeZoteroSync {

    /**
     * Verdict of decide; wire holds the string form of each case.
     */
    enum class Decision(val wire: String) {
        NO_NOTE("noNote"),
        NOTE_GONE("noteGone"),
        IN_SYNC("inSync"),
        THEME_CHANGED("themeChanged"),
        ZOTERO_CHANGED("zoteroChanged"),
        BOTH_CHANGED("bothChanged")
    }

    // Compares the stored record with the current content hash and the note's version in Zotero.
    fun decide(record: ThemeZoteroNoteRecord?, contentHash: String, noteVersion: Int?): Decision =
        when {
            record == null -> Decision.NO_NOTE
            // A record with no current note version gives NOTE_GONE before any hash is compared.
            noteVersion == null -> Decision.NOTE_GONE
            else -> {
                val themeUnchanged = record.contentHash == contentHash
                // A record without a stored version counts as unchanged on the Zotero side, so any
                // note version matches it.
                val zoteroUnchanged = record.version == null || record.version == noteVersion
                when {
                    // The order of checks matters: a different hash with versions 3 and 3 gives
                    // THEME_CHANGED, while an equal hash with versions 3 and 4 gives
                    // ZOTERO_CHANGED.
                    themeUnchanged && zoteroUnchanged -> Decision.IN_SYNC
                    zoteroUnchanged -> Decision.THEME_CHANGED
                    themeUnchanged -> Decision.ZOTERO_CHANGED
                    else -> Decision.BOTH_CHANGED
                }
            }
        }

    enum class OnOpen(val wire: String) {
        NOTHING("nothing"),
        FORGET("forget"),
        BRING_IN("bringIn"),
        SAY_BOTH_EDITED("sayBothEdited")
    }

    /**
     * Only Zotero-side changes lead to an action here; theme-only changes and a missing note map
     * to NOTHING.
     */
    fun onOpen(decision: Decision): OnOpen = when (decision) {
        Decision.NO_NOTE, Decision.IN_SYNC, Decision.THEME_CHANGED -> OnOpen.NOTHING
        Decision.NOTE_GONE -> OnOpen.FORGET
        Decision.ZOTERO_CHANGED -> OnOpen.BRING_IN
        Decision.BOTH_CHANGED -> OnOpen.SAY_BOTH_EDITED
    }

    enum class OnSend(val wire: String) {
        REWRITE_IF_CHANGED("rewriteIfChanged"),
        BRING_IN("bringIn"),
        WRITE("write")
    }

    /**
     * A note changed only in Zotero is brought in rather than overwritten; a missing, vanished or
     * doubly edited note gets a full write.
     */
    fun onSend(decision: Decision): OnSend = when (decision) {
        Decision.NO_NOTE, Decision.NOTE_GONE, Decision.BOTH_CHANGED -> OnSend.WRITE
        Decision.IN_SYNC, Decision.THEME_CHANGED -> OnSend.REWRITE_IF_CHANGED
        Decision.ZOTERO_CHANGED -> OnSend.BRING_IN
    }

    /**
     * Compares against the hash of the HTML last sent, which is separate from the content hash
     * that decide uses.
     */
    fun isUpToDate(record: ThemeZoteroNoteRecord, htmlHash: String): Boolean =
        record.sentHtmlHash == htmlHash

    /**
     * Each part contributes one unit: a heading contributes its single line, and other parts
     * contribute their range's lines joined with newlines. Parts whose line or range ends past the
     * split text are skipped, so a range of 2..3 over three lines adds nothing. Units are joined
     * with blank-line separators before hashing.
     */
    fun contentHash(
        text: String,
        parts: List<ThemeZoteroNote.Part>,
        citationStyleId: String? = null
    ): String {
        val lines = text.split(*charArrayOf())
        val units = parts.mapNotNull { part ->
            when (part) {
                is ThemeZoteroNote.Part.Heading -> part.line?.let { lines.getOrNull(it) }
                else -> lines(part)?.let { range ->
                    if (range.last < lines.size) lines.subList(range.first, range.last + 1).joinToString("\n")
                    else null
                }
            }
        }.toMutableList()
        // The style id is an extra unit, so changing only the citation style still changes the
        // hash.
        citationStyleId?.let { units += "citation-style: $it" }
        return sha256(units.joinToString("\n\n"))
    }

    fun htmlHash(html: String): String = sha256(html)

    /**
     * Each digest byte is masked with 0xff so that format receives a non-negative value.
     */
    private fun sha256(text: String): String =
        MessageDigest.getInstance("SHA-256")
            .digest(text.toByteArray())
            .joinToString("") { "".format(it.toInt() and 0xff) }

    /**
     * Headings have no range here; callers handle them through their single line.
     */
    private fun lines(part: ThemeZoteroNote.Part): IntRange? = when (part) {
        is ThemeZoteroNote.Part.Heading -> null
        is ThemeZoteroNote.Part.Fence -> part.lines
        is ThemeZoteroNote.Part.Own -> part.lines
        is ThemeZoteroNote.Part.Passage -> part.lines
    }

    /**
     * Looks up a citation key and a remote document for a document id; EMPTY answers null to both,
     * so keys then come only from passage citations and no papers are passed on.
     */
    interface Catalog {
        fun key(documentId: String): String?
        fun paper(documentId: String): ZoteroClient.RemoteDocument?

        companion object {
            val EMPTY = object : Catalog {
                override fun key(documentId: String): String? = null
                override fun paper(documentId: String): ZoteroClient.RemoteDocument? = null
            }
        }
    }

    private val keyForm: Regex = Regex("")

    // Citation keys per document: taken from passage citations first, then from the catalog.
    fun keys(
        parts: List<ThemeZoteroNote.Part>,
        items: Set<String>,
        catalog: Catalog
    ): Map<String, String> {
        // Insertion order is kept: keys from passages come first in part order, then catalog keys
        // in sorted id order.
        val keys = linkedMapOf<String, String>()
        parts.forEach { part ->
            if (part is ThemeZoteroNote.Part.Passage && part.source.documentId !in keys) {
                // A passage without a citation, or one whose citation doesn't match keyForm,
                // leaves its document open, so a later passage of the same document can still
                // supply the key.
                val citation = part.citation ?: return@forEach
                keyForm.find(citation)?.groupValues?.get(1)?.trimEnd('.', ',')?.let {
                    keys[part.source.documentId] = it
                }
            }
        }
        // Documents are visited in sorted order so the catalog is queried in a stable order.
        items.sorted().forEach { documentId ->
            if (documentId !in keys) catalog.key(documentId)?.let { keys[documentId] = it }
        }
        return keys
    }

    /**
     * Collects the item key of every citation attached to a start tag's data-citation attribute;
     * attributes that citation can't parse add nothing.
     */
    fun citedItems(html: String): Set<String> {
        val items = hashSetOf<String>()
        ThemeNoteHtmlTree.tokenize(html).forEach { token ->
            if (token is ThemeNoteHtmlTree.Token.Start) {
                val citation = token.attributes["data-citation"] ?: return@forEach
                ThemeNoteHtmlZotero.citation(citation)?.forEach { items.add(it.itemKey) }
            }
        }
        return items
    }

    fun merge(
        text: String,
        parts: List<ThemeZoteroNote.Part>,
        noteHtml: String,
        title: String,
        userId: String?,
        catalog: Catalog = Catalog.EMPTY,
        referencesHeading: String? = null
    ): String = merged(text, parts, noteHtml, title, userId, catalog, referencesHeading).text

    // Aligns the note's elements with the ones built from the theme and writes the differences back into the text.
    fun merged(
        text: String,
        parts: List<ThemeZoteroNote.Part>,
        noteHtml: String,
        title: String,
        userId: String?,
        catalog: Catalog = Catalog.EMPTY,
        referencesHeading: String? = null
    ): Merged {
        // Items are those cited in the note plus every passage's document; they drive the key and
        // paper lookups.
        val lines = text.split(*charArrayOf())
        val items = hashSetOf<String>()
        items += citedItems(noteHtml)
        parts.forEach { if (it is ThemeZoteroNote.Part.Passage) items += it.source.documentId }

        val keys = keys(parts, items, catalog)
        val papers = items.mapNotNull { id -> catalog.paper(id)?.let { id to it } }.toMap()
        val pieces = ThemeZoteroNote.pieces(parts, title, papers, userId)

        // Pieces without a part get no line range; headings get a one-line range. Units without a
        // range can't be rewritten in place, so their changes go into addedWhole further down.
        val units = pieces.map { piece ->
            val elements = ThemeNoteHtml.elements(piece.html, keys)
            when (val part = piece.part) {
                null -> ThemeUnit(null, null, elements)
                is ThemeZoteroNote.Part.Heading ->
                    ThemeUnit(part.line?.let { it..it }, null, elements)
                else -> ThemeUnit(lines(part), part, elements)
            }
        }

        // Pairs each theme element with its unit index so that aligned positions map back to
        // units.
        val theme = units.flatMapIndexed { index, unit -> unit.elements.map { index to it } }
        val titles = referencesTitles + setOfNotNull(referencesHeading?.trim())
        // The note's trailing references section is dropped only when the note has more references
        // headings than the theme; for example, theme 0 and note 1 at the end drops it.
        val headings = theme.count { (_, element) -> element.isReferences(titles) }
        val online = dropReferences(ThemeNoteHtml.elements(noteHtml, keys), headings, titles)

        // added holds the note elements to write for each unit, and before holds elements to
        // insert after a unit's lines. deleted holds units whose text must be rewritten or
        // removed, and last holds the latest old index together with whether it was removed.
        val added = mutableMapOf<Int, MutableList<ThemeNoteHtml.Element>>()
        val before = mutableMapOf<Int, MutableList<ThemeNoteHtml.Element>>()
        val addedWhole = mutableListOf<ThemeNoteHtml.Element>()
        val deleted = mutableSetOf<Int>()
        var last: Pair<Int, Boolean>? = null

        val operations = align(theme.map { it.second }, online)
        var index = 0
        while (index < operations.size) {
            when (val operation = operations[index]) {
                is Op.Same -> {
                    val unit = theme[operation.old].first
                    added.getOrPut(unit) { mutableListOf() }.add(online[operation.new])
                    last = operation.old to false
                    index++
                }
                is Op.Removed -> {
                    deleted += theme[operation.old].first
                    last = operation.old to true
                    index++
                }
                is Op.Added -> {
                    val run = mutableListOf<ThemeNoteHtml.Element>()
                    while (index < operations.size && operations[index] is Op.Added) {
                        run += online[(operations[index] as Op.Added).new]
                        index++
                    }
                    val after = operations.subList(index, operations.size).firstNotNullOfOrNull { it.oldIndex }
                    val anchor = last
                    val unit = anchor?.let { theme[it.first].first }
                    when {
                        anchor == null -> addedWhole += run
                        anchor.second || (after != null && theme[after].first == unit) -> {
                            deleted += unit!!
                            added.getOrPut(unit) { mutableListOf() }.addAll(run)
                        }
                        else -> before.getOrPut(unit!!) { mutableListOf() }.addAll(run)
                    }
                }
            }
        }
        // Units without lines place their rewritten content, minus any leading heading, and their
        // insertions into addedWhole.
        units.forEachIndexed { unit, entry ->
            if (entry.lines == null) {
                if (unit in deleted) addedWhole += added[unit].orEmpty().toMutableList()
                    .also { body -> if (body.firstOrNull()?.isHeading == true) body.removeAt(0) }
                addedWhole += before[unit].orEmpty()
            }
        }

        // Identities of passages that have both a quote and a comment; markdown's grouping
        // receives them as a predicate.
        val passages = parts
            .mapNotNull {
                if (it is ThemeZoteroNote.Part.Passage && it.quote != null && it.comment != null)
                    ThemeNoteHtml.identity(it.source) else null
            }.toSet()

        // Walking units in reverse keeps the ranges of earlier units valid while later lines are
        // edited.
        val body = ArrayList(lines)
        units.indices.reversed().forEach { index ->
            val unit = units[index]
            val range = unit.lines ?: return@forEach
            // The insertion after a unit's last line doesn't shift that unit's own range, so the
            // replacement below still uses it.
            before[index]?.takeIf { it.isNotEmpty() }?.let { inline ->
                insert(markdown(lines, units, passages, inline, null), body, range.last + 1)
            }
            if (index in deleted) {
                val kept = added[index].orEmpty()
                // A unit left with no elements is removed together with its surrounding blank
                // lines.
                if (kept.isEmpty()) {
                    remove(range, body, text.endsWith("\n"))
                } else {
                    body.subList(range.first, range.last + 1).clear()
                    val block = markdown(lines, units, passages, kept, unit).let { line ->
                        val notes = unit.markerLine
                        // When a unit with a marker line is rewritten from source-free elements
                        // that include a quote or paragraph, the original marker line is appended
                        // so it survives.
                        if (
                            notes != null &&
                            unit.elements.all { it.source == null } &&
                            kept.all { it.source == null } &&
                            kept.any { it.kind == ThemeNoteHtml.Element.Kind.QUOTE || it.kind == ThemeNoteHtml.Element.Kind.PARAGRAPH }
                        ) "$line\n${lines[notes]}" else line
                    }
                    body.addAll(range.first, block.split("\n"))
                }
            }
        }

        if (addedWhole.isNotEmpty()) {
            // Whole-note additions go before the first unit that has lines, or after the last
            // non-blank line if no unit has any.
            val out = units.firstNotNullOfOrNull { it.lines }?.first ?: contentEnd(body)
            insert(markdown(lines, units, passages, addedWhole, null), body, out)
        }
        // Counts units with a part and elements whose content was removed entirely; this becomes
        // Merged.removed.
        val addedBody = units.indices.filter { index ->
            units[index].block != null &&
                units[index].elements.isNotEmpty() &&
                index in deleted &&
                added[index].isNullOrEmpty()
        }.size

        return Merged(body.joinToString("\n"), addedBody, units.filter { it.block != null && it.elements.isNotEmpty() }.size)
    }

    /**
     * removesMost needs at least 3 removals and more than half of the blocks: 3 of 5 gives 6 > 5,
     * true; 3 of 6 gives 6 > 6, false.
     */
    data class Merged(val text: String, val removed: Int, val blocks: Int) {
        val removesMost: Boolean
            get() = removed >= 3 && removed * 2 > blocks
    }

    /**
     * Elements without a source or identity get an empty marker. A unit being rewritten reuses its
     * own marker line when its passage identity matches. Failing that, the first unit with the
     * same identity whose elements share the markdown is used, then any such unit, and last
     * identity.marker().
     */
    private fun markdown(
        lines: List<String>,
        units: List<ThemeUnit>,
        passages: Set<String>,
        elements: List<ThemeNoteHtml.Element>,
        unit: ThemeUnit?
    ): String = ThemeNoteHtml.groups(elements, { element ->
        val identity = element.source ?: return@groups ""
        val key = element.identity ?: return@groups ""
        val direct = unit?.markerLine
        if (unit != null && direct != null && unit.source?.let { ThemeNoteHtml.identity(it) } == key) return@groups lines[direct]
        val covered = units.filter { it.source?.let { source -> ThemeNoteHtml.identity(source) } == key && it.markerLine != null }
        val match = covered.firstOrNull { unit -> unit.elements.any { it.markdown == element.markdown } } ?: covered.firstOrNull()
        match?.markerLine?.let { lines[it] } ?: identity.marker()
    }, { it.identity in passages }).joinToString("\n\n")

    /**
     * A references heading is a heading element whose trimmed markdown is one of titles.
     */
    private fun ThemeNoteHtml.Element.isReferences(titles: Set<String>): Boolean =
        kind == ThemeNoteHtml.Element.Kind.HEADING && markdown.trimStart().trim(*charArrayOf()).trim() in titles

    /**
     * Returns what dropReferences would cut with keeping 0: the trailing references section, or an
     * empty list.
     */
    private fun referencesTail(html: String, titles: Set<String>): List<ThemeNoteHtml.Element> {
        val elements = ThemeNoteHtml.elements(html, emptyMap())
        return elements.subList(dropReferences(elements, 0, titles).size, elements.size)
    }

    /**
     * True when the two HTML versions differ only in their trailing references sections, or in
     * other ways, once those sections are compared.
     */
    fun referencesEdited(fetched: String, made: String, referencesHeading: String?): Boolean {
        val titles = referencesTitles + setOfNotNull(referencesHeading?.trim())
        return referencesTail(fetched, titles) != referencesTail(made, titles)
    }

    // Cuts off a trailing references section when there are more references headings than kept ones.
    internal fun dropReferences(
        elements: List<ThemeNoteHtml.Element>,
        keeping: Int = 0,
        titles: Set<String> = referencesTitles
    ): List<ThemeNoteHtml.Element> {
        // Nothing is cut when the count of references headings is within keeping, or when another
        // heading follows the last one. For example, [References, P] becomes [], while
        // [References, P, Appendix] stays unchanged.
        val headings = elements.indices.filter { elements[it].isReferences(titles) }
        if (headings.size <= keeping) return elements
        val start = headings.last()
        for (index in start + 1 until elements.size) if (elements[index].isHeading) return elements
        return elements.subList(0, start)
    }

    sealed interface Op {
        val oldIndex: Int?

        data class Same(val old: Int, val new: Int) : Op {
            override val oldIndex: Int?
                get() = old
        }

        data class Removed(val old: Int) : Op {
            override val oldIndex: Int?
                get() = old
        }

        data class Added(val new: Int) : Op {
            override val oldIndex: Int?
                get() = null
        }
    }

    // Diff of two element lists: common prefix and suffix, longest common subsequence in between.
    internal fun align(a: List<ThemeNoteHtml.Element>, b: List<ThemeNoteHtml.Element>): List<Op> {
        // The suffix is bounded by what the prefix leaves, so the two never overlap: for a =
        // [x,y,z] and b = [x,z], prefix 1 and suffix 1 leave cores [y] and [].
        val prefix = (0 until minOf(a.size, b.size)).takeWhile { a[it] == b[it] }.size
        val suffix = (0 until minOf(a.size, b.size) - prefix)
            .takeWhile { a[a.size - 1 - it] == b[b.size - 1 - it] }.size
        val oldCore = a.subList(prefix, a.size - suffix)
        val newCore = b.subList(prefix, b.size - suffix)

        val out = mutableListOf<Op>()
        (0 until prefix).forEach { i -> out.add(Op.Same(i, i)) }

        // at(i, j) is the longest common subsequence length of oldCore from i and newCore from j;
        // the extra row and column stay zero.
        val lengths = IntArray((oldCore.size + 1) * (newCore.size + 1))
        fun at(i: Int, j: Int) = lengths[i * (newCore.size + 1) + j]
        if (oldCore.isNotEmpty() && newCore.isNotEmpty()) {
            for (i in oldCore.size - 1 downTo 0) for (j in newCore.size - 1 downTo 0) {
                lengths[i * (newCore.size + 1) + j] = if (oldCore[i] == newCore[j])
                    at(i + 1, j + 1) + 1 else maxOf(at(i + 1, j), at(i, j + 1))
            }
        }

        var i = 0
        var j = 0
        while (i < oldCore.size || j < newCore.size) when {
            i < oldCore.size && j < newCore.size && oldCore[i] == newCore[j] -> {
                out.add(Op.Same(prefix + i, prefix + j)); i++; j++
            }
            // Ties favour Removed, so a replaced element appears as a removal followed by an
            // addition; the j == newCore.size check runs before any table read past its column.
            i < oldCore.size && (j == newCore.size || at(i + 1, j) >= at(i, j + 1)) ->
                out.add(Op.Removed(prefix + i++))
            else -> out.add(Op.Added(prefix + j++))
        }
        (0 until suffix).forEach { k -> out.add(Op.Same(a.size - suffix + k, b.size - suffix + k)) }
        return out
    }

    /**
     * The index is clamped, and a blank line is added on each side whose neighbour isn't blank, so
     * the block stands apart.
     */
    private fun insert(block: String, lines: MutableList<String>, index: Int) {
        val at = index.coerceIn(0, lines.size)
        val inserted = block.split(*charArrayOf()).toMutableList()
        if (at > 0 && lines[at - 1].isNotBlank()) inserted.add(0, "")
        if (at < lines.size && lines[at].isNotBlank()) inserted.add("")
        lines.addAll(at, inserted)
    }

    private fun remove(range: IntRange, lines: MutableList<String>, endsWithNewline: Boolean) {
        // When the text ends with a newline, the final empty line is never absorbed, which keeps
        // that newline.
        val final = if (endsWithNewline && lines.lastOrNull() == "") lines.size - 1 else -1
        var end = range.last + 1
        while (end < lines.size && end != final && lines[end].isBlank()) end++
        var start = range.first
        // Preceding blank lines are taken only when no following blank line was absorbed, so
        // exactly one side's spacing is removed.
        if (end - 1 == range.last) while (start - 1 >= 0 && lines[start - 1].isBlank()) start--
        lines.subList(start, end).clear()
    }

    /**
     * Index just past the last non-blank line, or 0 for an all-blank list.
     */
    private fun contentEnd(lines: List<String>): Int {
        var end = lines.size
        while (end > 0 && lines[end - 1].isBlank()) end--
        return end
    }

    /**
     * markerLine exists only for Own and Passage parts, and source only for Passage parts.
     */
    private class ThemeUnit(val lines: IntRange?, val block: ThemeZoteroNote.Part?, val elements: List<ThemeNoteHtml.Element>) {
        val markerLine: Int?
            get() = when (val part = block) {
                is ThemeZoteroNote.Part.Own -> part.markerLine
                is ThemeZoteroNote.Part.Passage -> part.markerLine
                else -> null
            }
        val source: ThemeZoteroNote.Source?
            get() = (block as? ThemeZoteroNote.Part.Passage)?.source
    }

    /**
     * Heading texts that count as references headings; merged and referencesEdited add the
     * caller's referencesHeading to them.
     */
    val referencesTitles: Set<String> = setOf(
        "", "Referencer", "Literatur", "References", "Referencias", "Références",
        "", "Referensi", "Riferimenti", "",
        "", "Referanser", "Literatuur", "Bibliografia", "Referências",
        "Список литературы",
        "Referenser", "Kaynaklar", ""
    )
}

package com.bradania.zotero.ink

import com.bradania.zotero.util.AtomicFiles
import java.io.File
import java.time.Instant
import java.util.TreeMap
import kotlin.math.abs

/**
 * This device's per-file record of bases and cards, keyed by bucket.
 * The tree holds strings, nested maps and lists; booleans and numbers
 * are carried as [InkDocText.Raw]. The encoder writes keys sorted, so
 * property order doesn't matter.
 */
class InkDeviceRecord private constructor(private val root: Map<String, Any?>) {

    val fileId: String?
        get() = root["fileId"] as? String

    /**
     * Non-numeric keys are skipped, and order follows the stored section.
     */
    val basisBuckets: Set<Long>
        get() = section(BASES).keys.mapNotNull { it.toLongOrNull() }.toCollection(LinkedHashSet())

    val cardBuckets: Set<Long>
        get() = section(CARDS).keys.mapNotNull { it.toLongOrNull() }.toCollection(LinkedHashSet())

    /**
     * The lookup uses the bucket's decimal string, so bucket 7 reads key "7".
     */
    fun basis(bucket: Long): Basis? =
        (section(BASES)[bucket.toString()] as? Map<*, *>)?.let(::Basis)

    fun card(bucket: Long): Card? =
        (section(CARDS)[bucket.toString()] as? Map<*, *>)?.let(Card::of)

    fun withBasis(bucket: Long, basis: Basis?): InkDeviceRecord = with(BASES, bucket, basis?.tree)

    fun withCard(bucket: Long, card: Card?): InkDeviceRecord = with(CARDS, bucket, card?.tree)

    /** Key-sorted, so a save with nothing changed writes the same bytes. */
    fun encode(): ByteArray = InkDocText.write(sorted(root)).toByteArray()

    override fun equals(other: Any?): Boolean =
        other is InkDeviceRecord && sorted(root) == sorted(other.root)

    override fun hashCode(): Int = sorted(root).hashCode()

    /** A missing or non-map section reads as empty. */
    @Suppress("UNCHECKED_CAST")
    private fun section(name: String): Map<String, Any?> =
        root[name] as? Map<String, Any?> ?: emptyMap()

    /**
     * Copy-on-write: the section and root are copied, this record is unchanged, and a missing
     * section is created.
     */
    private fun with(name: String, bucket: Long, value: Map<*, *>?): InkDeviceRecord {
        val section = LinkedHashMap(section(name))
        if (value == null) section.remove(bucket.toString()) else section[bucket.toString()] = value
        val out = LinkedHashMap(root)
        out[name] = section
        return InkDeviceRecord(out)
    }

    /**
     * Update this bucket's basis after a stroke. [startedBucket] is whether
     * the note's first stroke landed on [bucket]: then any retained facts
     * are dropped, [written] is merged in unless a proof-grade basis is
     * already held, and [card] is stored. Otherwise a non-proof basis (or
     * an assumed one) is marked as holding unrecorded local strokes.
     */
    fun afterStroke(
        bucket: Long,
        startedBucket: Boolean,
        written: Basis?,
        identityJson: String? = null,
        now: Instant = Instant.now(),
        card: Card? = null,
    ): InkDeviceRecord {
        val existing = basis(bucket)
        if (startedBucket) {
            var next = existing?.withoutRetained()
            // Merging happens only when nothing proof-grade is held and a written basis was given.
            // With written null, the basis stays as held minus its retained facts.
            if ((next == null || !next.isProofGrade) && written != null) next = merging(next, written)
            // Basis equality is by sorted tree, so an unchanged basis returns this record itself.
            val record = if (next != existing) withBasis(bucket, next) else this
            return if (card != null) record.withCard(bucket, card) else record
        }
        // On a bucket the note didn't start on, proof-grade and already-marked bases are left
        // untouched, retained facts included.
        if (existing != null && existing.isProofGrade) return this
        if (existing != null && existing.unrecordedLocalStrokes) return this
        // Otherwise retained facts are dropped and the marker is set. With nothing held, a same-id
        // basis is built from identityJson.
        return withBasis(bucket, (existing ?: Basis.assumed(identityJson, now)).withoutRetained().noting())
    }

    /** Bank the erased note's identity, space and anchor width as
     *  retained facts on this bucket's basis. */
    fun afterLastStrokeErased(
        bucket: Long,
        identityJson: String?,
        space: String?,
        anchorWidth: String?,
        now: Instant = Instant.now(),
    ): InkDeviceRecord {
        val retained = LinkedHashMap<String, Any?>()
        // An identity that fails to parse is left out without failing, and the other facts may
        // still be banked.
        identityJson
            ?.toByteArray()
            ?.let { runCatching { InkDocText.parse(it) }.getOrNull() }
            ?.let { retained["identity"] = it }
        if (space != null) retained["space"] = space
        if (anchorWidth != null) retained["anchorWidth"] = InkDocText.Raw(anchorWidth)
        // With nothing to bank the record is untouched, so no retained-only basis is created.
        if (retained.isEmpty()) return this

        // The identity is used only when it parsed to a map.
        val current =
            basis(bucket) ?: Basis.retainedOnly(retained["identity"] as? Map<*, *>, now)
        return withBasis(bucket, current.withRetained(retained))
    }

    /**
     * Run after a round against that round's remote header. For every
     * bucket whose drawing has strokes in a known space, retained facts
     * are cleared, and the bucket's wire basis is adopted when it is
     * valid and outranks what is held.
     */
    fun afterRound(
        doc: ByteArray,
        remote: RemoteHeader?,
        now: Instant = Instant.now(),
    ): InkDeviceRecord {
        // An unreadable doc leaves the record unchanged.
        val units = runCatching { InkDocText.readingBuckets(doc) }.getOrNull() ?: return this
        // Never record a time later than now.
        val width = remote?.updatedAt ?: now
        val capturedAt =
            Instant.ofEpochSecond(minOf(width.epochSecond, now.epochSecond))

        var record = this
        for (unit in units) {
            val drawing =
                runCatching {
                        InkDocText.parse(unit.text.toByteArray()) as? Map<*, *>
                    }
                    .getOrNull() ?: continue

            val strokes = drawing["strokes"] as? List<*> ?: continue
            if (strokes.isEmpty()) continue
            val space = drawing["space"] as? String
            // A drawing with no space label is still processed; only labels outside KNOWN_SPACES
            // skip it.
            if (isUnknownLabel(space)) continue

            var current = record.basis(unit.bucket)
            // Retained facts are cleared for every stroked bucket in a known space, even when the
            // wire then gives no usable basis below.
            if (current != null && current.retained != null) {
                // A basis that only existed to hold retained facts goes.
                current = current.withoutRetained()
                // A RETAINED basis held nothing but those facts, so the bucket's basis is removed
                // rather than kept bare.
                if (current.source == Basis.RETAINED) current = null
                record = record.withBasis(unit.bucket, current)
            }

            // Without a wire basis the clearing above still stands.
            val body = unit.basis ?: continue
            val wire =
                runCatching { InkDocText.parse(body.toByteArray()) as? Map<*, *> }
                    .getOrNull() ?: continue
            val remoteBasis = Basis.adopting(wire, capturedAt, remote?.contentSha1) ?: continue
            // Compared against the basis after retained facts were cleared, not the one read at
            // the start of the round.
            if (!adopts(remoteBasis, current)) continue
            record = record.withBasis(unit.bucket, remoteBasis)
        }
        return record
    }

    /** The per-bucket basis, a view over its stored tree. */
    class Basis(tree: Map<*, *>) {
        @Suppress("UNCHECKED_CAST")
        internal val tree: Map<String, Any?> = LinkedHashMap(tree) as Map<String, Any?>

        val source: String?
            get() = tree["source"] as? String

        val text: String?
            get() = tree["text"] as? String

        val blockID: String?
            get() = tree["blockID"] as? String

        /**
         * Only a Raw whose text is exactly "true" counts. A string "true" reads as false.
         */
        val uniqueChecked: Boolean
            get() = (tree["uniqueChecked"] as? InkDocText.Raw)?.text == "true"

        val replayed: Boolean
            get() = (tree["replayed"] as? InkDocText.Raw)?.text == "true"

        val unrecordedLocalStrokes: Boolean
            get() = (tree["unrecordedLocalStrokes"] as? InkDocText.Raw)?.text == "true"

        val capturedAt: String?
            get() = tree["capturedAt"] as? String

        val contentSha1: String?
            get() = tree["contentSha1"] as? String

        val retained: Map<*, *>?
            get() = tree["retained"] as? Map<*, *>

        val retainedIdentityJson: String?
            get() =
                (retained?.get("identity") as? Map<*, *>)?.let {
                    InkDocText.write(sorted(it))
                }

        val grade: Int
            get() = grade(source)

        /** Written from observed text or by the writer itself. */
        val isProofGrade: Boolean
            get() = source == STALE_AST || source == WRITTEN

        /** Proof-grade and not replayed: the top of the ladder. */
        val isSeenProof: Boolean
            get() = isProofGrade && !replayed

        val json: String
            get() = InkDocText.write(sorted(tree))

        /** True when the other basis holds the same tree apart from the
         *  bookkeeping keys in [PROVENANCE]. */
        fun holdsSameEvidence(other: Basis): Boolean = evidence() == other.evidence()

        /**
         * Evidence still includes source and contentSha1, so bases differing only there hold
         * different evidence.
         */
        private fun evidence(): Any? = sorted(tree - PROVENANCE)

        internal fun withoutRetained(): Basis =
            if ("retained" in tree) Basis(tree - "retained") else this

        internal fun withRetained(value: Map<String, Any?>): Basis =
            Basis(tree + ("retained" to value))

        /** Marks the basis as holding strokes not yet recorded. */
        internal fun noting(): Basis =
            Basis(tree + ("unrecordedLocalStrokes" to InkDocText.Raw("true")))

        /**
         * A null or empty hash keeps any contentSha1 already in the tree.
         */
        fun stamped(capturedAt: Instant, contentSha1: String?): Basis {
            val stamped = tree.toMutableMap()
            stamped["capturedAt"] = iso(capturedAt)
            contentSha1?.takeIf { it.isNotEmpty() }?.let { stamped["contentSha1"] = it }
            return Basis(stamped)
        }

        override fun equals(other: Any?): Boolean =
            other is Basis && sorted(tree) == sorted(other.tree)

        override fun hashCode(): Int = sorted(tree).hashCode()

        override fun toString(): String = "Basis(source=$source, blockID=$blockID)"

        companion object {
            const val STALE_AST = "stale-ast"
            const val WRITTEN = "written"
            const val SAME_ID = "same-id"

            const val RETAINED = "retained"

            /** Bookkeeping keys, left out when comparing evidence. */
            private val PROVENANCE =
                setOf("capturedAt", "retained", "unrecordedLocalStrokes", "ownTableCapturedAt", "localRow")

            /** Rank of a basis source; unknown sources rank highest. */
            fun grade(source: String?): Int =
                when (source) {
                    // The ladder from the top is stale-ast 6, written 5, span-proof 4, moved and
                    // same-id 3, adopted 2, retained 1. A null or unknown source gets
                    // Int.MAX_VALUE, so merging keeps it over any known source and adopts never
                    // replaces it.
                    STALE_AST -> 6
                    WRITTEN -> 5
                    "moved", SAME_ID -> 3
                    "adopted" -> 2
                    "span-proof" -> 4
                    RETAINED -> 1
                    else -> Int.MAX_VALUE
                }

            fun of(json: String): Basis? =
                (runCatching { InkDocText.parse(json.toByteArray()) as? Map<*, *> }.getOrNull())?.let(::Basis)

            /**
             * The writer's own basis. [wireBasisJson] is the put's `basis`
             * field as a JSON object; its values win over the given ones.
             * Returns null when there is neither a wire basis, a block nor
             * text to anchor a basis to.
             */
            fun written(
                wireBasisJson: String?,
                text: String? = null,
                blockID: String? = null,
                kind: String? = null,
                page: Int? = null,
                lastPage: Int? = null,
                now: Instant = Instant.now(),
            ): Basis? {
                val wire =
                    wireBasisJson?.let { runCatching { InkDocText.parse(it.toByteArray()) as? Map<*, *> }.getOrNull() }
                if (wire == null && text == null && blockID == null) return null

                val basis = LinkedHashMap<String, Any?>()
                basis["source"] = WRITTEN
                (wire?.get("blockID") ?: blockID)?.let { basis["blockID"] = it }
                (wire?.get("kind") ?: kind)?.let { basis["kind"] = it }
                (wire?.get("page") ?: page?.let { InkDocText.Raw("$it") })?.let { basis["page"] = it }
                (wire?.get("lastPage") ?: lastPage?.let { InkDocText.Raw("$it") })?.let { basis["lastPage"] = it }

                val wireText = wire?.get("text") as? String
                val writtenText = wireText ?: text
                if (writtenText != null) {
                    basis["text"] = writtenText
                    // The wire's textForm is kept only when the text came from the wire.
                    // Otherwise, or when the wire has none, it is "lineJoin".
                    basis["textForm"] = ((wire?.get("textForm") as? String).takeIf { wireText != null } ?: "lineJoin")
                }

                // Only the wire's own text carries a uniqueness check.
                val unique = if (wireText != null) (wire?.get("uniqueChecked") as? InkDocText.Raw)?.text == "true" else false
                if (unique && wire != null) {
                    wire["ambiguous"]?.let { basis["ambiguous"] = it }
                }
                // Always written, so the key is present as false rather than absent.
                basis["uniqueChecked"] = InkDocText.Raw(unique.toString())

                val identity = wire?.get("identity") as? Map<*, *>
                identity?.let { basis["identity"] = it }

                basis["capturedAt"] = iso(now)
                return Basis(basis)
            }

            /**
             * The remote's basis, validated. Only proof-grade sources with
             * text or a region are adopted; malformed optional scalars are
             * dropped rather than copied.
             */
            fun adopting(wire: Map<*, *>, capturedAt: Instant, contentSha1: String?): Basis? {
                val source = wire["source"] as? String ?: return null
                val region = wire["region"] as? List<*>
                // Display-form text without a region is not kept as text.
                val text = (wire["text"] as? String).takeUnless { wire["textForm"] == DISPLAY && region == null }

                // Only proof-grade sources are adopted.
                if (source != STALE_AST && source != WRITTEN) return null
                if (text == null && region == null) return null

                if (text != null) {
                    // Length counts UTF-16 code units, so 8,000 units may hold fewer characters.
                    if (text.length > InkDeviceRecord.MAX_TEXT_UNITS) return null
                }
                val page = number(wire["page"])
                val lastPage = number(wire["lastPage"])
                // A present page must be a Raw number from 1 to 100,000. A string or an
                // unparseable value rejects the basis.
                if (wire["page"] != null && (page == null || page < 1.0 || page > 100_000.0)) return null
                if (wire["lastPage"] != null) {
                    // lastPage must not precede page (or 1 when page is absent) and may run at
                    // most 2,000 past it. Page 10 allows a lastPage from 10 to 2010. With no page
                    // the difference is zero, so only the lower bound applies.
                    if (lastPage == null || lastPage < (page ?: 1.0) || lastPage - (page ?: lastPage) > 2_000.0) return null
                }
                // A region is four finite numbers.
                if (region != null) {
                    // Each corner must be a Raw number. NaN fails the comparison and infinities
                    // exceed MAX_VALUE, so either rejects the whole basis.
                    if (region.size != 4 || region.any { value -> number(value)?.let { abs(it) <= Double.MAX_VALUE } != true }) return null
                }
                // Each ambiguous span is a pair start <= end with start >= 0.
                val ambiguous = wire["ambiguous"] as? List<*>
                // Bad spans never reject the basis; they only clear uniqueChecked and keep
                // ambiguous out. An absent or empty list counts as valid.
                var validSpans = true
                for (span in ambiguous.orEmpty()) {
                    val pair = span as? List<*>
                    val start = pair?.getOrNull(0)?.let { number(it) }
                    val end = pair?.getOrNull(1)?.let { number(it) }
                    val ok = pair != null && pair.size == 2 && start != null && end != null && start >= 0 && start <= end
                    if (!ok) {
                        validSpans = false
                        break
                    }
                }
                val unique = text != null && (wire["uniqueChecked"] as? InkDocText.Raw)?.text == "true" && validSpans

                // An absent scalar is sound; a present one must be a
                // positive finite number within the limit.
                fun orMalformed(key: String, limit: Double): Boolean {
                    // A key mapped to null counts as absent.
                    wire[key] ?: return true
                    val value = number(wire[key])
                    // Zero, negatives, NaN and values past the limit are malformed. A rowWidth of
                    // 0 fails while 612 passes.
                    return value != null && abs(value) <= limit && value > 0
                }
                // One malformed scalar drops all three, yet the basis is still adopted without
                // them.
                val scalarsAreSound =
                    orMalformed("rowWidth", MAX_ROW_POINTS) &&
                        orMalformed("rowHeight", MAX_ROW_POINTS) &&
                        orMalformed("textScale", MAX_TEXT_SCALE)

                val basis = LinkedHashMap<String, Any?>()
                basis["source"] = source
                // Copied as found. Only page and lastPage were range-checked above.
                for (key in listOf("estimator", "blockID", "kind", "page", "lastPage")) {
                    wire[key]?.let { basis[key] = it }
                }
                if (text != null) {
                    basis["text"] = text
                    wire["textForm"]?.let { basis["textForm"] = it }
                }
                if (unique && ambiguous != null) basis["ambiguous"] = ambiguous
                basis["uniqueChecked"] = InkDocText.Raw(unique.toString())
                if (region != null) basis["region"] = region
                if (scalarsAreSound) {
                    for (key in listOf("rowWidth", "rowHeight", "textScale")) {
                        wire[key]?.let { basis[key] = it }
                    }
                }

                // The capture time and hash come from the round, never from the wire. An empty
                // hash is not stored.
                basis["capturedAt"] = iso(capturedAt)
                contentSha1?.takeIf { it.isNotEmpty() }?.let { basis["contentSha1"] = it }
                return Basis(basis)
            }

            /** A same-id basis built from the note's identity, if any. */
            internal fun assumed(identityJson: String?, now: Instant): Basis {
                val identity =
                    identityJson?.let { runCatching { InkDocText.parse(it.toByteArray()) as? Map<*, *> }.getOrNull() }
                return Basis(named(SAME_ID, identity, now))
            }

            /** A basis that exists only to hold retained facts. */
            internal fun retainedOnly(identity: Map<*, *>?, now: Instant): Basis =
                Basis(named(RETAINED, identity, now))

            private fun named(source: String, identity: Map<*, *>?, now: Instant): Map<String, Any?> {
                val tree = LinkedHashMap<String, Any?>()
                tree["source"] = source
                (identity?.get("blockID") as? String)?.let { tree["blockID"] = it }
                // sourcePage fills both page and lastPage as a one-page span and is copied
                // unchecked.
                identity?.get("sourcePage")?.let {
                    tree["page"] = it
                    tree["lastPage"] = it
                }
                tree["uniqueChecked"] = InkDocText.Raw("false")
                tree["capturedAt"] = iso(now)
                return tree
            }

            /**
             * Only Raw values parse. A JSON string holding digits reads as null.
             */
            private fun number(value: Any?): Double? = (value as? InkDocText.Raw)?.text?.toDoubleOrNull()
        }
    }

    /** A bucket's card: page, four-number region and row size. */
    class Card(
        val page: Int?,
        val region: List<Double>,
        val rowWidth: Double,
        val rowHeight: Double,
    ) {
        init {
            // abs(x) <= MAX_VALUE is false for NaN and infinities. A bad value throws
            // IllegalArgumentException.
            require(region.size == 4 && region.all { abs(it) <= Double.MAX_VALUE }) { "a region is four finite numbers" }
            require(abs(rowWidth) <= Double.MAX_VALUE && abs(rowHeight) <= Double.MAX_VALUE) { "a row is finite" }
        }

        internal val tree: Map<String, Any?>
            get() {
                val value = LinkedHashMap<String, Any?>()
                page?.let { value["page"] = InkDocText.Raw("$it") }
                // Doubles print through toString, so a corner of 72 is stored as "72.0".
                value["region"] = region.map { InkDocText.Raw("$it") }
                value["rowHeight"] = InkDocText.Raw("$rowHeight")
                value["rowWidth"] = InkDocText.Raw("$rowWidth")
                return value
            }

        override fun equals(other: Any?): Boolean =
            other is Card && page == other.page && region == other.region && rowWidth == other.rowWidth && rowHeight == other.rowHeight

        override fun hashCode(): Int = ((page ?: 0) * 31 + region.hashCode()) * 31 + rowWidth.hashCode() * 17 + rowHeight.hashCode()

        override fun toString(): String = "Card(page=$page, region=$region, row=${rowWidth}×$rowHeight)"

        companion object {
            /**
             * A missing field, wrong type, unparseable number or failed require yields null rather
             * than throwing.
             */
            internal fun of(tree: Map<*, *>): Card? = runCatching {
                val region = (tree["region"] as List<*>).map { (it as InkDocText.Raw).text.toDouble() }
                Card(
                    page = (tree["page"] as? InkDocText.Raw)?.text?.toInt(),
                    region = region,
                    rowWidth = (tree["rowWidth"] as InkDocText.Raw).text.toDouble(),
                    rowHeight = (tree["rowHeight"] as InkDocText.Raw).text.toDouble(),
                )
            }.getOrNull()
        }
    }

    /** The remote header fields a round captures against. */
    class RemoteHeader(
        val updatedAt: Instant?,
        val contentSha1: String?,
    ) {
        companion object {
            /**
             * An updatedAt that is not an ISO instant becomes null without dropping the header,
             * and an empty hash becomes null.
             */
            fun of(doc: ByteArray?): RemoteHeader? {
                doc ?: return null
                val root = runCatching { InkDocText.parse(doc) as? Map<*, *> }.getOrNull() ?: return null
                return RemoteHeader(
                    updatedAt = (root["updatedAt"] as? String)?.let { runCatching { Instant.parse(it) }.getOrNull() },
                    contentSha1 = (root["contentSha1"] as? String)?.takeIf { it.isNotEmpty() },
                )
            }
        }
    }

    /** A round's input: the remote header to capture against. */
    class Round(val remote: RemoteHeader?)

    class Summary(
        /** Whether the record file exists; [readable] whether it decoded. */
        val present: Boolean,
        val readable: Boolean,
        val bases: Int,
        val cards: Int,
        val bytes: Long,
    )

    class Store(val file: File, private val fileId: String) {

        /** An absent record is empty; an undecodable one is set aside and
         *  replaced by an empty record, or reported null when that fails. */
        fun load(): InkDeviceRecord? {
            if (!file.exists()) return empty(fileId)
            // A read failure returns null and leaves the file in place. Only bytes that read but
            // don't decode are set aside.
            val raw = runCatching { file.readBytes() }.getOrElse { return null }
            decode(raw)?.let { return it }
            if (!setAside(raw)) return null
            return empty(fileId)
        }

        fun save(record: InkDeviceRecord) {
            file.parentFile?.mkdirs()
            // A false result from AtomicFiles.write throws IllegalStateException.
            check(AtomicFiles.write(file, record.encode())) { "ink device record rename failed" }
        }

        private fun setAside(raw: ByteArray): Boolean {
            return AtomicFiles.setAside(file, raw)
        }
    }

    companion object {
        const val SUFFIX = ".bradania-ink-device.json"

        const val FORMAT = 1

        private const val BASES = "bases"
        private const val CARDS = "cards"

        /** Longest basis text that is adopted. */
        const val MAX_TEXT_UNITS = 8_000

        private const val DISPLAY = "display"

        const val LINE_JOIN = "lineJoin"

        /** Upper bounds for the row and text-scale scalars of an adopted basis. */
        private const val MAX_ROW_POINTS = 100_000.0
        private const val MAX_TEXT_SCALE = 100.0

        /** Space labels this build knows; a round skips drawings with any other. */
        private val KNOWN_SPACES = setOf("row", "text2", "text3")

        /**
         * Only a lowercase ".pdf" is stripped. "paper.pdf" gives "paper.bradania-ink-device.json",
         * while "paper.PDF" keeps its extension before the suffix.
         */
        fun fileFor(pdf: File): File = File(pdf.parentFile, pdf.name.removeSuffix(".pdf") + SUFFIX)

        fun empty(fileId: String): InkDeviceRecord = InkDeviceRecord(
            linkedMapOf(
                BASES to LinkedHashMap<String, Any?>(),
                CARDS to LinkedHashMap<String, Any?>(),
                "fileId" to fileId,
                "format" to InkDocText.Raw("1"),
            ),
        )

        fun summary(pdf: File): Summary {
            val file = fileFor(pdf)
            // A missing file or a directory reports all zeros. An undecodable file reports
            // present, unreadable, zero counts and its real byte length.
            if (!file.isFile) return Summary(false, false, 0, 0, 0)
            val record = runCatching { file.readBytes() }.getOrNull()?.let(::decode)
            return Summary(true, record != null, record?.basisBuckets?.size ?: 0, record?.cardBuckets?.size ?: 0, file.length())
        }

        /** A record whose present bases or cards section is not a map of
         *  maps is unreadable as a whole and decodes to null. */
        fun decode(bytes: ByteArray): InkDeviceRecord? {
            @Suppress("UNCHECKED_CAST")
            val root = runCatching { InkDocText.parse(bytes) as? Map<String, Any?> }.getOrNull() ?: return null
            for (name in listOf(BASES, CARDS)) {
                val value = root[name] ?: continue
                val section = value as? Map<*, *> ?: return null
                // Keys are not checked here. Non-numeric keys are skipped by basisBuckets and
                // cardBuckets.
                if (section.values.any { it !is Map<*, *> }) return null
            }
            return InkDeviceRecord(root)
        }

        /**
         * The incoming basis replaces the existing one when it grades at
         * least as high, unless at the same grade it is a replay against a
         * seen proof or holds the same evidence. Either way retained facts
         * and the unrecorded-strokes marker carry over.
         */
        fun merging(existing: Basis?, incoming: Basis): Basis {
            if (existing == null) return incoming
            val sameGrade = incoming.grade == existing.grade
            if (incoming.grade < existing.grade ||
                (sameGrade && incoming.replayed && existing.isSeenProof) ||
                (sameGrade && existing.holdsSameEvidence(incoming))
            ) {
                // The existing basis wins, but an incoming unrecorded-strokes marker is still set
                // on it.
                return if (incoming.unrecordedLocalStrokes && !existing.unrecordedLocalStrokes) existing.noting() else existing
            }
            var replacement = incoming
            if (replacement.retained == null) {
                // Incoming retained facts take precedence. Existing ones carry over only when the
                // incoming basis has none.
                existing.retained?.let { replacement = Basis(replacement.tree + ("retained" to it)) }
            }
            if (existing.unrecordedLocalStrokes && !replacement.unrecordedLocalStrokes) replacement = replacement.noting()
            return replacement
        }

        /** Whether an adopted basis should replace what this device holds. */
        fun adopts(incoming: Basis, existing: Basis?): Boolean {
            if (existing == null) return true
            // A seen proof is never replaced by an adopted basis, and neither is one holding
            // unrecorded local strokes.
            if (existing.isSeenProof) return false
            if (existing.unrecordedLocalStrokes) return false
            // A replayed proof yields at equal grade. A replayed stale-ast (6) is replaced by a
            // stale-ast wire basis (6) but not by a written one (5).
            if (existing.replayed && existing.isProofGrade) return incoming.grade >= existing.grade
            return incoming.grade > existing.grade
        }

        private fun isUnknownLabel(space: String?): Boolean = space != null && space !in KNOWN_SPACES

        /** Maps become key-sorted at every depth, so comparisons ignore
         *  insertion order. */
        internal fun sorted(value: Any?): Any? = when (value) {
            is Map<*, *> -> value.entries.associateTo(TreeMap<String, Any?>()) { it.key as String to sorted(it.value) }
            is List<*> -> value.map(::sorted)
            else -> value
        }

        /** ISO-8601 at whole seconds. */
        internal fun iso(instant: Instant): String = Instant.ofEpochSecond(instant.epochSecond).toString()
    }
}

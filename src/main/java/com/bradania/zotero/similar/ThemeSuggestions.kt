package com.bradania.zotero.similar

import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.PriorityQueue

/**
 * Picks passages similar to a document's notes: which notes are asked, how
 * hits are filtered and ranked, and how dismissals are kept.
 */
object ThemeSuggestions {

    /** Where a note came from. */
    data class Source(val fileId: String?, val blockId: String?, val page: Int)

    /**
     * One thought, as asked. [asked] is the whole distinction: an ungenerated
     * reply is not a note and must not become a query.
     */
    data class Block(
        val asked: Boolean,
        val comment: String?,
        val quote: String?,
        val body: String,
        val source: Source?,
    )

    /** A question and where it came from, so a hit can be explained. */
    data class Note(val text: String, val source: Source? = null)

    data class Suggestion(
        val path: String,
        val fileId: String,
        val blockId: String,
        val text: String,
        val page: Int,
        val score: Float,
        val note: String,
    ) {
        /**
         * Same "fileId:blockId" form that pick matches against dismissed ids.
         */
        val id: String get() = "$fileId:$blockId"
    }

    enum class AIRow { ALL, PASSAGES }

    sealed interface Availability {
        /** No embedding engine, or it cannot be used. */
        data object Unavailable : Availability

        /** There is something to embed with but no model to put there. */
        data object NeedsModel : Availability

        /** Too few blocks carry a vector for a comparison to mean anything. */
        data class Rebuilding(val done: Int, val total: Int) : Availability

        data object Ready : Availability
    }

    /** Notes shorter than this, in code points, are not asked. */
    const val MIN_CHARS = 8

    /** Notes are cut to this many UTF-16 units. */
    const val MAX_CHARS = 1200

    /** Only the last this many notes are asked. */
    const val NOTES_ASKED = 40

    const val CANDIDATES = 96

    const val NOTES_BEFORE_OFFER = 3

    /** Most suggestions shown. */
    const val SHOWN = 8

    /** Most suggestions taken from one paper. */
    const val PER_PAPER = 3

    /** Lowest score a suggestion may have. */
    const val FLOOR = 0.5f

    /** Most dismissed ids remembered. */
    const val DISMISSED_KEPT = 500

    const val DEBOUNCE_MILLIS = 700L

    /** The searchable text of each asked block that says enough, newest [NOTES_ASKED] kept. */
    fun notes(blocks: List<Block>): List<Note> = blocks.mapNotNull { block ->
        if (!block.asked) return@mapNotNull null
        // Comment and quote are preferred; the body is used only when both are empty or blank.
        val said = listOfNotNull(block.comment, block.quote)
            .map { it.trim() }.filter { it.isNotEmpty() }
            .ifEmpty { block.body.trim().let { n: String -> if (n.isEmpty()) null else listOf(n) }.orEmpty() }
            .joinToString("\n")
        // Counted in code points, so an emoji counts as one of the eight.
        if (said.codePointCount(0, said.length) < MIN_CHARS) null
        else Note(prefix(said, MAX_CHARS), block.source)
    }.takeLast(NOTES_ASKED)

    /** The first [chars] code units without cutting a character in half. */
    private fun prefix(text: String, chars: Int): String =
        if (text.length <= chars) text
        else text.substring(0, if (text[chars - 1].isHighSurrogate()) chars - 1 else chars)

    /** The blocks the notes already come from, and the pages they are on. */
    data class Sources(val blocks: Set<String>, val pages: Set<String>)

    /**
     * Notes without a fileId add nothing; a missing blockId still records the page.
     */
    fun sources(notes: List<Note>): Sources {
        val blocks = HashSet<String>()
        val pages = HashSet<String>()
        for (note in notes) {
            val source = note.source ?: continue
            val fileId = source.fileId ?: continue
            source.blockId?.let { blocks.add("$fileId:$it") }
            pages.add("$fileId:${source.page}")
        }
        return Sources(blocks, pages)
    }

    /** A hit, and which question asked for it. */
    data class Candidate(
        val path: String,
        val fileId: String,
        val blockId: String,
        val page: Int,
        val text: String,
        val score: Float,
        val query: Int,
    )

    /**
     * Keeps the [limit] most similar rows in one pass. A row's score is its
     * highest dot product with any of the queries, kept together with that
     * query's index; rows scoring below [floor] are dropped.
     */
    class Scan(private val queries: List<FloatArray>, private val floor: Float, private val limit: Int) {
        private val dims = queries.firstOrNull()?.size ?: 0
        private val scratch = FloatArray(dims)
        /**
         * A min-heap on score, so peek() is always the weakest row kept; room for limit + 1 avoids
         * a resize while a row is swapped in.
         */
        private val best = PriorityQueue(
            limit.coerceAtLeast(1) + 1,
            compareBy<Kept> { it.score },
        )

        fun offer(rowId: Long, bytes: ByteArray) {
            // A vector of another width is skipped rather than compared.
            if (dims == 0 || limit <= 0 || bytes.size != dims * 4) return
            // Vectors are little-endian 32-bit floats; with 384 dims a row must be exactly 1536
            // bytes. The scratch buffer is reused by every offer.
            ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN).asFloatBuffer().get(scratch)
            var score = -1f
            var query = 0
            for ((i, q) in queries.withIndex()) {
                var s = 0f
                for (d in 0 until dims) s += q[d] * scratch[d]
                if (s > score) { score = s; query = i }
            }
            if (score < floor) return
            // Once full, a row replaces the weakest only when strictly better, so on a tie the
            // earlier row stays.
            if (best.size < limit) best.add(Kept(rowId, score, query))
            else if (score > best.peek().score) {
                best.poll()
                best.add(Kept(rowId, score, query))
            }
        }

        /**
         * Heap iteration order is not score order, hence the sort.
         */
        fun ranked() = best.sortedByDescending { it.score }
    }

    data class Kept(val rowId: Long, val score: Float, val query: Int)

    /**
     * Caches vectors by model and exact text so unchanged notes are not
     * embedded again, evicting the least recently used beyond [capacity].
     */
    class NoteVectors(private val capacity: Int = 256) {
        /**
         * Access order (the true flag) makes a lookup count as use, so eviction drops the least
         * recently read entry, not the oldest written.
         */
        private val kept = object : LinkedHashMap<String, FloatArray>(64, 0.75f, true) {
            override fun removeEldestEntry(eldest: Map.Entry<String, FloatArray>): Boolean = size > capacity
        }

        /** [embed] sees only texts not already kept, once each. */
        fun of(model: String, texts: List<String>, embed: (List<String>) -> List<FloatArray>): List<FloatArray> {
            // The lock is not held while embedding, so two callers missing the same text may both
            // embed it; the later write wins.
            val found = synchronized(kept) {
                texts.map { kept[key(model, it)] }
            }
            val missing = texts.indices
                .filter { found[it] == null }
                .map { texts[it] }
                .distinct()
            // embed must return one vector per missing text, in the same order; a shorter reply
            // leaves texts unmapped and getValue below throws.
            val computed = if (missing.isEmpty()) emptyMap() else missing.zip(embed(missing)).toMap()
            synchronized(kept) { computed.forEach { (text, v) -> kept[key(model, text)] = v } }
            return texts.mapIndexed { i, text -> found[i] ?: computed.getValue(text) }
        }

        /**
         * The NUL separator keeps a model name and a text from running together into another
         * pair's key.
         */
        private fun key(model: String, text: String) = "$model\u0000$text"
    }

    /**
     * Candidates at or above the floor that are neither dismissed nor already
     * cited by the notes, at most [PER_PAPER] per paper and [SHOWN] in all,
     * best first.
     */
    fun pick(
        candidates: List<Candidate>,
        notes: List<Note>,
        sources: Sources,
        dismissed: Set<String>,
    ): List<Suggestion> {
        val perPaper = HashMap<String, Int>()
        val out = ArrayList<Suggestion>()
        // Sorting first means the per-paper cap keeps each paper's three best.
        for (candidate in candidates.sortedByDescending { it.score }) {
            val id = "${candidate.fileId}:${candidate.blockId}"
            if (candidate.score < FLOOR) continue
            if (id in dismissed) continue
            // Skip what the notes already come from, by block or by page.
            if ("${candidate.fileId}:${candidate.blockId}" in sources.blocks) continue
            if ("${candidate.fileId}:${candidate.page}" in sources.pages) continue
            // Counted only after every other filter, so skipped candidates use none of a paper's
            // quota.
            if ((perPaper[candidate.fileId] ?: 0) >= PER_PAPER) continue
            perPaper[candidate.fileId] = (perPaper[candidate.fileId] ?: 0) + 1
            // A query index with no matching note gives an empty note text.
            out.add(
                Suggestion(
                    candidate.path, candidate.fileId, candidate.blockId, candidate.text,
                    candidate.page, candidate.score, notes.getOrNull(candidate.query)?.text.orEmpty(),
                ),
            )
            if (out.size == SHOWN) break
        }
        return out
    }

    /** The newest [DISMISSED_KEPT] ids, with [id] most recent. Oldest drop first. */
    fun dismissing(list: List<String>, id: String): List<String> =
        (list.filter { it != id } + id).takeLast(DISMISSED_KEPT)

    /** Newline-joined, or null when there is nothing to keep. */
    fun encodeDismissed(list: List<String>): String? = list.takeIf { it.isNotEmpty() }?.joinToString("\n")

    /**
     * Null, empty and blank lines all decode to nothing, matching encodeDismissed returning null
     * for an empty list.
     */
    fun decodeDismissed(text: String?): List<String> =
        (text ?: "").split('\n').filter { it.isNotEmpty() }

    fun availability(engine: Boolean, installed: Boolean, usable: Boolean, done: Int, total: Int): Availability =
        when {
            // Order matters: no engine reports Unavailable even when no model is installed.
            !engine -> Availability.Unavailable
            !installed -> Availability.NeedsModel
            !usable -> Availability.Unavailable
            // Ready needs at least 90% of blocks done; with 1000 blocks, 899 is Rebuilding and 900
            // Ready. Zero done is always Rebuilding, including when total is zero.
            done <= 0 || done < total * 0.9 -> Availability.Rebuilding(done, total)
            else -> Availability.Ready
        }

    /** The purchase row matching what is enabled, if any. */
    fun purchaseRow(generative: Boolean, passages: Boolean): AIRow? = when {
        // Generative wins when both are enabled.
        generative -> AIRow.ALL
        passages -> AIRow.PASSAGES
        else -> null
    }
}

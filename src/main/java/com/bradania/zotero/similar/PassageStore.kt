package com.bradania.zotero.similar

import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.PriorityQueue

/**
 * Passage index: embedding vectors stored per model and scored at query time against a query
 * vector, keeping only a bounded top-k of the results.
 */
interface PassageStore {
    data class Hit(
        val path: String,
        val blockId: String,
        val sectionPath: List<String>,
        val page: Int,
        val text: String,
        /** Similarity score against the query. */
        val score: Float,
    )

    /** A passage to (re)index. */
    data class Passage(val blockId: String, val kind: String, val sectionPath: List<String>, val page: Int, val text: String)

    /** A passage still lacking a vector for the given model. */
    data class Pending(val rowId: Long, val text: String)

    /** What is indexed. */
    data class Counts(val papers: Int, val passages: Int, val embedded: Int)

    /** Stored fingerprint per paper path. */
    fun stamps(): Map<String, String>

    /** Replace a paper's indexed passages. */
    fun replacePaper(path: String, stamp: String, passages: List<Passage>)

    fun removePapers(paths: Collection<String>)

    fun pending(model: String, limit: Int): List<Pending>

    fun markFailed(path: String, stamp: String)

    fun storeVectors(model: String, vectors: List<Pair<Long, FloatArray>>)

    /** Drop vectors embedded under any *other* model, so the index never mixes vector spaces. */
    fun deleteVectors(otherThan: String)

    fun counts(model: String): Counts

    fun sizeBytes(): Long

    fun clear()

    /**
     * Top [limit] passages by score, descending.
     * @param excludePath the paper whose own passages are left out.
     */
    fun nearest(query: FloatArray, model: String, excludePath: String?, limit: Int = 12): List<Hit>

    /**
     * Passages that rank within [limit] for at least one of [queries] and score above [floor],
     * tagged with the index of the query that found them.
     */
    fun nearestToAny(
        queries: List<FloatArray>,
        model: String,
        floor: Float,
        limit: Int,
    ): List<NearestToAny>

    data class NearestToAny(val hit: Hit, val query: Int)

    /**
     * Keeps the [limit] best (rowId, score) pairs in a bounded min-heap (worst of the kept scores
     * at the root, evicted in O(log k)). Only the final result is ordered.
     */
    class TopK(private val limit: Int) {
        // PriorityQueue rejects an initial capacity below 1, hence the coercion. With poll before
        // add, the heap never holds more than limit entries.
        private val best = PriorityQueue<Pair<Long, Float>>(limit.coerceAtLeast(1) + 1, compareBy { it.second })

        fun offer(rowId: Long, score: Float) {
            // A limit of zero or less keeps nothing, so ranked() returns an empty list.
            if (limit <= 0) return
            // Once full, a new score must strictly beat the worst kept one. On a tie the earlier
            // offer stays.
            if (best.size < limit) best.add(rowId to score)
            else if (score > best.peek()!!.second) { best.poll(); best.add(rowId to score) }
        }

        // Sorts a copy and leaves the heap intact, so offer can still be called afterwards.
        fun ranked(): List<Pair<Long, Float>> = best.sortedByDescending { it.second }
    }

    companion object {
        const val SCHEMA_VERSION = 2

        /** Joins a section path with the unit separator character. */
        fun encodePath(path: List<String>): String = path.joinToString("\u001f")

        /**
         * "".split would give [""], so the empty string maps back to an empty list. A path of one
         * empty segment also decodes to empty.
         */
        fun decodePath(s: String): List<String> =
            if (s.isEmpty()) emptyList() else s.split('\u001f')

        /**
         * Byte-level dot product of a stored vector against a query, kept here so the storage
         * format has one definition. Little-endian floats, tail-safe for dim mismatch.
         */
        fun dot(query: FloatArray, bytes: ByteArray): Float {
            // getFloat(i * 4) reads at an absolute index and never moves the buffer position.
            val buffer = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN)
            // Only whole floats present in both are used. With a 3-float query and 10 bytes, n =
            // min(3, 2) = 2, and the last 2 bytes are ignored.
            val n = minOf(query.size, bytes.size / 4)
            var sum = 0f
            for (i in 0 until n) sum += query[i] * buffer.getFloat(i * 4)
            return sum
        }
    }
}

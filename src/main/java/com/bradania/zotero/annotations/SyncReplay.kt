package com.bradania.zotero.annotations

import org.json.JSONArray
import org.json.JSONObject

/**
 * Records the ops applied while recording and replays them onto another doc. Row ids an op
 * mints during the replay are renamed back to the ids it created when it was recorded.
 */
class SyncReplay(
    /** a doc with the rows' ids renamed `from`→`to`. */
    private val rename: (ByteArray, List<Pair<String, String>>) -> ByteArray,
) {
    /** One recorded op and the row ids it created. */
    private class Edit(
        val op: (ByteArray) -> ByteArray,
        val created: List<String>,
    )

    /**
     * null means not recording. A list holds the edits recorded since begin.
     */
    private var edits: MutableList<Edit>? = null

    val recording get() = edits != null

    fun begin() { edits = mutableListOf() }
    fun abort() { edits = null }

    fun record(
        op: (ByteArray) -> ByteArray,
        before: ByteArray,
        after: ByteArray,
    ) {
        // Ops recorded outside begin…replayOnto/abort are dropped.
        val out = edits ?: return
        out += Edit(op, createdRows(before, after))
    }

    /**
     * Applies every recorded op onto [outcome] and stops recording. An op that throws is handed
     * to [onSkipped] and left out.
     */
    fun replayOnto(
        outcome: ByteArray,
        onSkipped: (Throwable) -> Unit = {},
    ): ByteArray {
        val out = edits ?: emptyList()
        // Recording stops before replay starts. Without a prior begin, outcome is returned
        // unchanged.
        edits = null
        var doc = outcome
        for (edit in out) {
            val result = try {
                edit.op(doc)
            } catch (error: Exception) {
                onSkipped(error)
                continue
            }
            // Renames the ids this op minted now back to the ones it minted when recorded.
            doc = result.keepIds(createdRows(doc, result), edit.created, onSkipped)
        }
        return doc
    }

    /** Renames the minted ids back to the recorded ones when the lists differ but have the same size;
     * a failing rename keeps the unrenamed doc. */
    private fun ByteArray.keepIds(minted: List<String>, original: List<String>, onSkipped: (Throwable) -> Unit): ByteArray {
        // Ids are paired by position, so differing counts leave the doc unrenamed.
        if (minted == original || minted.size != original.size) return this
        // For example, minted [x, b] and original [a, b] rename only x→a.
        val renames = minted.zip(original).filter { (a, b) -> a != b }
        return try {
            rename(this, renames)
        } catch (error: Exception) {
            onSkipped(error)
            this
        }
    }

    companion object {
        /** The non-empty row ids present in [after] but not in [before]. */
        fun createdRows(before: ByteArray, after: ByteArray): List<String> {
            // The same array instance means the op returned its input, so there are no new rows.
            if (after === before) return emptyList()
            val seen = ids(before).toHashSet()
            return ids(after).filter { it.isNotEmpty() && it !in seen }
        }

        /**
         * An unparsable doc or one with no "annotations" array yields no ids.
         */
        private fun ids(doc: ByteArray): List<String> = runCatching {
            val a = JSONObject(String(doc)).optJSONArray("annotations") ?: JSONArray()
            List(a.length()) { a.getJSONObject(it).optString("id") }
        }.getOrDefault(emptyList())

        /** the rename params: `{ renames: [{from,to}] }`. */
        fun renameParams(pairs: List<Pair<String, String>>): ByteArray = JSONObject().put(
            "renames",
            JSONArray(pairs.map { (from, to) -> JSONObject().put("from", from).put("to", to) }),
        ).toString().toByteArray()
    }
}

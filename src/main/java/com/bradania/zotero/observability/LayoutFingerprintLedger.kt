package com.bradania.zotero.observability

import org.json.JSONArray
import org.json.JSONObject

/**
 * The last layout digest recorded per paper, bounded to the last [CAPACITY]
 * distinct papers by evicting the oldest first. [order] holds the papers in
 * the order they were first recorded.
 *
 * Pure and Android-free: the JSON round trip lives in this file.
 */
data class LayoutFingerprintLedger(
    val sent: Map<String, String> = emptyMap(),
    val order: List<String> = emptyList(),
) {
    /** True if [digest] differs from the one recorded for [paper], or none is recorded. */
    fun isNew(paper: String, digest: String): Boolean = sent[paper] != digest

    /**
     * Records [digest] for [paper] and returns the updated ledger.
     *
     * A paper already present keeps its position and has its digest
     * overwritten; only a new paper takes a slot, and past [CAPACITY] the
     * oldest papers are evicted. Never mutates [this].
     */
    fun recording(paper: String, digest: String): LayoutFingerprintLedger {
        // Fresh copies, so the receiver and any ledger sharing its maps stay unchanged.
        val nextSent = LinkedHashMap(sent)
        val nextOrder = ArrayList(order)
        // A paper is new when sent has no entry for it. This relies on sent and order holding the
        // same papers.
        if (nextSent[paper] == null) nextOrder.add(paper)
        nextSent[paper] = digest
        // Evicts from the front of order. With 400 papers, a 401st new paper drops order[0] along
        // with its digest.
        while (nextOrder.size > CAPACITY) nextSent.remove(nextOrder.removeAt(0))
        return copy(sent = nextSent, order = nextOrder)
    }

    /** The persisted JSON: `{"order":[paper,...], "sent":{paper: digest}}`. */
    fun json(): String = JSONObject()
        .put("order", JSONArray(order))
        .put("sent", JSONObject(sent))
        .toString()

    companion object {
        /** The most distinct papers kept. */
        const val CAPACITY = 400

        /**
         * Parses a stored wrapper. A null blob is an empty ledger; a corrupt
         * one also degrades to empty.
         */
        fun parse(text: String?): LayoutFingerprintLedger {
            if (text == null) return LayoutFingerprintLedger()
            // A missing key or a non-string value throws and degrades to an empty ledger. Whether
            // sent and order agree is not checked.
            return runCatching {
                val root = JSONObject(text)
                val sentObj = root.getJSONObject("sent")
                val orderArr = root.getJSONArray("order")
                LayoutFingerprintLedger(
                    sent = buildMap { sentObj.keys().forEach { put(it, sentObj.getString(it)) } },
                    order = (0 until orderArr.length()).map { orderArr.getString(it) },
                )
            }.getOrDefault(LayoutFingerprintLedger())
        }
    }
}

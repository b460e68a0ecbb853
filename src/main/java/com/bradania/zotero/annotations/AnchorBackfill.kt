package com.bradania.zotero.annotations

import org.json.JSONArray
import org.json.JSONObject

/**
 * Plans structural anchor backfills for subjects whose anchor is missing or not current.
 * Subjects for which no anchor can be made are skipped.
 */
object AnchorBackfill {

    /**
     * Builds a new block index from the document on every call. Callers that plan repeatedly can
     * pass a prebuilt index to the other overload.
     */
    fun plan(
        subjects: List<AnchorSubject>,
        document: AnchorDocument,
        contentSha1: String,
    ): List<Pair<String, StructuralAnchor>> =
        plan(subjects, StructuralAnchorResolver.BlockOwnerIndex(document), contentSha1)

    fun plan(
        subjects: List<AnchorSubject>,
        index: StructuralAnchorResolver.BlockOwnerIndex,
        contentSha1: String,
    ): List<Pair<String, StructuralAnchor>> {
        val result = mutableListOf<Pair<String, StructuralAnchor>>()
        for (subject in subjects) {
            // A missing anchor and a non-current anchor both lead to backfill. Only an anchor
            // marked current is left alone.
            if (subject.anchor?.current == true) continue
            val anchor = StructuralAnchorResolver.makeAnchor(
                subject.kind,
                subject.positions,
                index,
                contentSha1,
                subject.text,
            ) ?: continue
            // Results keep the input order. A subject id that appears twice produces two entries.
            result.add(subject.id to anchor)
        }
        return result
    }

    /** Wire form: `{ "anchors": [ { "localId", "anchor": wire }, ... ] }`. */
    fun toWireJson(anchors: List<Pair<String, StructuralAnchor>>): JSONObject {
        val entries = anchors.map { (id, anchor) ->
            JSONObject().put("localId", id).put("anchor", anchor.toWireJson())
        }
        return JSONObject().put("anchors", JSONArray(entries))
    }
}

package com.bradania.zotero.annotations

import org.json.JSONArray
import org.json.JSONObject

/**
 * What one re-anchoring pass decided ([AnchorReanchoring.plan]): the annotations to move, with
 * their new geometry and anchor, the ids that could not be resolved, and how many were skipped.
 */
class ReanchorPlan(
    val moves: List<Move>,
    val unresolved: List<String>,
    val skipped: Int,
) {
    /** One annotation's new place in the successor document. */
    class Move(
        val localId: String,
        val newPositions: List<AnnotationPosition>,
        val newAnchor: StructuralAnchor,
        val confidence: AnchorConfidence,
    )

    /** Nothing to move and nothing left unresolved. */
    val isEmpty: Boolean get() = moves.isEmpty() && unresolved.isEmpty()

    /** Wire form for the core: `{actorDisplayName, moves: [{localId, positions, anchor}]}`. */
    fun toWireJson(actor: String): JSONObject = JSONObject()
        .put("actorDisplayName", actor)
        .put("moves", JSONArray(moves.map { move ->
            JSONObject()
                .put("localId", move.localId)
                .put("positions", JSONArray(move.newPositions.map { it.toWireJson() }))
                .put("anchor", move.newAnchor.toWireJson())
        }))
}

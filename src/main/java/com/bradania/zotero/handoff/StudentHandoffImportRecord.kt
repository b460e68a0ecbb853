package com.bradania.zotero.handoff

import java.io.File
import org.json.JSONObject

/**
 * A receipt written into the handoff's volume under `imported-by/<bundleId>.json`: what the reading
 * app decided about the manifest created at [manifestCreatedAtMillis], and which papers it took.
 */
data class StudentHandoffImportRecord(
    val schema: Int,
    val bundleId: String,
    val decision: Decision,
    val decidedAtMillis: Long,
    /** The `createdAt` of the manifest decided on; null when it could not be read. */
    val manifestCreatedAtMillis: Long?,
    /** Papers taken, keyed by the student's file id. */
    val papers: Map<String, Taken>,
) {
    /** Whether the handoff was imported or declined. */
    enum class Decision(val wire: String) {
        IMPORTED("imported"),
        DECLINED("declined"),
    }

    /** One paper taken: the PDF's SHA-1, the file id it landed as, and when. */
    data class Taken(val sha1: String, val landedAs: String, val importedAt: Long)

    /** The receipt as the JSON file holds it. */
    fun encoded(): ByteArray = StudentHandoffJSON.pretty(
        JSONObject().apply {
            put("schema", schema)
            put("bundleId", bundleId)
            put("decision", decision.wire)
            put("decidedAt", StudentHandoffJSON.iso(decidedAtMillis))
            manifestCreatedAtMillis?.let { put("manifestCreatedAt", StudentHandoffJSON.iso(it)) }
            put("papers", JSONObject().apply {
                for ((fileId, taken) in papers) put(fileId, JSONObject()
                    .put("sha1", taken.sha1)
                    .put("landedAs", taken.landedAs)
                    .put("importedAt", StudentHandoffJSON.iso(taken.importedAt)))
            })
        },
    ).toByteArray(Charsets.UTF_8)

    companion object {
        /** Where [bundleId]'s receipt lives under the volume [root]. */
        fun file(bundleId: String, root: File): File =
            File(File(root, StudentHandoffLayout.IMPORTED_BY), "$bundleId.json")

        /** [bundleId]'s receipt under [root]; null when there is none or it can't be read. */
        fun read(bundleId: String, root: File): StudentHandoffImportRecord? = runCatching {
            val o = JSONObject(file(bundleId, root).readText())
            val papers = o.optJSONObject("papers") ?: JSONObject()
            StudentHandoffImportRecord(
                schema = o.getInt("schema"),
                bundleId = o.getString("bundleId"),
                decision = Decision.entries.first { it.wire == o.getString("decision") },
                decidedAtMillis = StudentHandoffJSON.parseIso(o.getString("decidedAt")),
                manifestCreatedAtMillis = o.optString("manifestCreatedAt").takeIf { it.isNotEmpty() }
                    ?.let(StudentHandoffJSON::parseIso),
                papers = papers.keys().asSequence().associateWith { fileId ->
                    val t = papers.getJSONObject(fileId)
                    Taken(t.getString("sha1"), t.getString("landedAs"), StudentHandoffJSON.parseIso(t.getString("importedAt")))
                },
            )
        }.getOrNull()
    }
}

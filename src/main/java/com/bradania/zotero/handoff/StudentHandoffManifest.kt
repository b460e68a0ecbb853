/*
 * Models the JSON manifest of a handoff archive and converts it in both directions. toJson builds
 * a JSONObject field by field, encoded turns that into pretty-printed bytes through
 * StudentHandoffJSON.pretty, and decode rebuilds the data classes from bytes or from an already
 * parsed JSONObject. Timestamps are held as epoch milliseconds and written as ISO strings through
 * StudentHandoffJSON.iso, then read back with parseIso. The optional parts (purchase, and each
 * paper's annotations and guide) are left out of the JSON when null and come back as null when
 * absent.
 */
package com.bradania.zotero.handoff

import org.json.JSONArray
import org.json.JSONObject

/**
 * Manifest of a student handoff archive, serialized as JSON. Paths are
 * relative to the archive root.
 */
data class StudentHandoffManifest(
    val schema: Int,
    val carrier: Carrier,
    val createdAtMillis: Long,
    val source: Source,
    val purchase: Purchase?,
    val papers: List<Paper>,
) {
    enum class Carrier(val wire: String) {
        CONTAINER("container"),
        FILE("file");

        companion object {
            /**
             * Matches the wire string exactly, so "File" or " file" is rejected; the thrown
             * IllegalArgumentException makes decode fail for the whole manifest.
             */
            fun of(wire: String): Carrier =
                entries.firstOrNull { it.wire == wire }
                    ?: throw IllegalArgumentException("carrier $wire")
        }
    }

    data class Source(val bundleId: String, val version: String, val build: String)

    data class Purchase(val path: String, val productId: String)

    data class Paper(
        val fileId: String,
        val title: String,
        val pdf: Pdf,
        /** null when the manifest carries no annotations for this paper. */
        val annotations: Annotations?,
        /** null when the manifest carries no guide for this paper. */
        val guide: Guide?,
        val addedAtMillis: Long,
        val updatedAtMillis: Long,
        val stamp: String,
    )

    data class Pdf(val path: String, val size: Long, val sha1: String)

    data class Annotations(
        val path: String,
        val count: Int,
        val inkPages: Int,
        val readingInkPages: Int,
    )

    data class Guide(val path: String)

    /**
     * toByteArray encodes as UTF-8, the same default charset that String(bytes) uses in decode and
     * schemaOf, so encoded output decodes back.
     */
    fun encoded(): ByteArray = StudentHandoffJSON.pretty(toJson()).toByteArray()

    fun toJson(): JSONObject = JSONObject().apply {
        put("schema", schema)
        put("carrier", carrier.wire)
        put("createdAt", StudentHandoffJSON.iso(createdAtMillis))
        put(
            "source",
            JSONObject().put("bundleId", source.bundleId)
                .put("version", source.version).put("build", source.build),
        )
        /**
         * The purchase key is written only when purchase is non-null; decode's optJSONObject turns
         * its absence back into null.
         */
        purchase?.let { put("purchase", JSONObject().put("path", it.path).put("productId", it.productId)) }
        val arr = JSONArray()
        for (p in papers) {
            val o = JSONObject()
            o.put("fileId", p.fileId)
            o.put("title", p.title)
            // Size and sha1 are copied as given; nothing here checks them against the file at
            // path.
            o.put("pdf", JSONObject().put("path", p.pdf.path).put("size", p.pdf.size).put("sha1", p.pdf.sha1))
            p.annotations?.let { a ->
                o.put(
                    "annotations",
                    JSONObject().put("path", a.path).put("count", a.count)
                        .put("inkPages", a.inkPages).put("readingInkPages", a.readingInkPages),
                )
            }
            p.guide?.let { o.put("guide", JSONObject().put("path", it.path)) }
            o.put("addedAt", StudentHandoffJSON.iso(p.addedAtMillis))
            o.put("updatedAt", StudentHandoffJSON.iso(p.updatedAtMillis))
            o.put("stamp", p.stamp)
            arr.put(o)
        }
        put("papers", arr)
    }

    companion object {
        /**
         * decode never compares the stored schema with this value; it keeps whatever integer the
         * JSON holds.
         */
        const val SCHEMA = 1

        fun decode(bytes: ByteArray): StudentHandoffManifest = decode(JSONObject(String(bytes)))

        fun decode(root: JSONObject): StudentHandoffManifest {
            val s = root.getJSONObject("source")
            val arr = root.getJSONArray("papers")
            // Fields read with get* are required, and a missing or wrongly typed key throws
            // JSONException. Fields read with opt* fall back instead: version, build, title and
            // stamp to an empty string, the annotation counts to 0.
            return StudentHandoffManifest(
                schema = root.getInt("schema"),
                carrier = Carrier.of(root.getString("carrier")),
                createdAtMillis = StudentHandoffJSON.parseIso(root.getString("createdAt")),
                source = Source(
                    s.getString("bundleId"), s.optString("version"), s.optString("build"),
                ),
                purchase = root.optJSONObject("purchase")?.let {
                    // Once a purchase object is present, both path and productId are required.
                    Purchase(it.getString("path"), it.getString("productId"))
                },
                papers = (0 until arr.length()).map { i ->
                    val o = arr.getJSONObject(i)
                    // Every paper must carry a pdf object; one paper without it fails the decode
                    // of the entire manifest.
                    val pdf = o.getJSONObject("pdf")
                    Paper(
                        fileId = o.getString("fileId"),
                        title = o.optString("title"),
                        pdf = Pdf(pdf.getString("path"), pdf.getLong("size"), pdf.getString("sha1")),
                        annotations = o.optJSONObject("annotations")?.let {
                            // Only path is mandatory here, so {"path":"a.json"} decodes with
                            // count, inkPages and readingInkPages all set to 0.
                            Annotations(
                                it.getString("path"), it.optInt("count"),
                                it.optInt("inkPages"), it.optInt("readingInkPages"),
                            )
                        },
                        guide = o.optJSONObject("guide")?.let { Guide(it.getString("path")) },
                        addedAtMillis = StudentHandoffJSON.parseIso(o.getString("addedAt")),
                        updatedAtMillis = StudentHandoffJSON.parseIso(o.getString("updatedAt")),
                        stamp = o.optString("stamp"),
                    )
                },
            )
        }

        /**
         * Reads only the schema number, without a full decode. Unparseable
         * JSON, a missing schema or a negative number all yield null.
         */
        fun schemaOf(bytes: ByteArray): Int? =
            runCatching { JSONObject(String(bytes)).optInt("schema", -1) }
                .getOrNull()?.takeIf { it >= 0 }
    }
}

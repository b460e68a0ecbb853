package com.bradania.zotero.reading

import java.io.File
import java.security.MessageDigest
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import org.json.JSONArray
import org.json.JSONObject

/**
 * Builds the "Report Layout Issue" diagnostic report.
 *
 * The report pairs the parsed document's structured AST with the reading
 * blocks and the device/app meta a triager needs. User text and document
 * identity are masked before export.
 *
 * Schema:
 *
 * ```
 * { meta: {...},
 *   ast: { ...redacted AST },
 *   readingBlocks: [ { id, kind, sourcePage, sourceBlockID,
 *                      text?, captionText?, equationNumber?, continuesIntoNext? } ],
 *   layoutFingerprint? }
 * ```
 *
 * `kind` maps parser-internal block types onto the presentation vocabulary
 * (`heading` → `heading-<level>`; `equation` → `displayEquation`).
 */
object ReadingLayoutIssueReport {

    /** One reading block row of the report. */
    class Row(
        val id: String,
        val kind: String,
        val sourcePage: Int,
        val sourceBlockId: String,
        /** Body text (raw; redacted by [mask]). */
        val text: String?,
        /** Caption text (raw; redacted by [mask]). */
        val captionText: String?,
        val equationNumber: String?,
        val continuesIntoNext: Boolean,
    )

    /** Export metadata gathered before building the report. */
    class Meta(
        val appVersion: String,
        val appBuild: String,
        val osVersion: String,
        val deviceModel: String,
        val fileId: String,
        val pdfPageCount: Int,
        val platform: String = "android",
    )

    /**
     * Assemble the report. The AST parsed from [astJson] has its
     * document-identity / user-text fields masked here ([redactAst]) so the
     * embedded AST is safe too.
     */
    @Suppress("LongParameterList")
    fun build(
        astJson: String,
        rows: List<Row>,
        meta: Meta,
        now: Date = Date(),
        fingerprint: LayoutFingerprint? = null,
    ): JSONObject {
        /**
         * Parsing a fresh object means redaction never touches the caller's string. Malformed JSON
         * throws here before any output is built.
         */
        val ast = redactAst(JSONObject(astJson))
        return JSONObject()
            .put(
                "meta",
                JSONObject()
                    .put("generatedAt", iso8601(now))
                    .put("platform", meta.platform)
                    .put("appVersion", meta.appVersion)
                    .put("appBuild", meta.appBuild)
                    .put("osVersion", meta.osVersion)
                    .put("deviceModel", meta.deviceModel)
                    .put("fileID", opaqueId(meta.fileId))
                    .put("pdfPageCount", meta.pdfPageCount)
                    .put("astSchemaVersion", ast.optInt("schemaVersion", 0)),
            )
            .put("ast", ast)
            .put(
                "readingBlocks",
                JSONArray().apply {
                    rows.forEach { row ->
                        put(
                            JSONObject()
                                .put("id", row.id)
                                .put("kind", row.kind)
                                .put("sourcePage", row.sourcePage)
                                .put("sourceBlockID", row.sourceBlockId)
                                .putOpt("text", row.text?.let(::mask))
                                .putOpt("captionText", row.captionText?.let(::mask))
                                .putOpt("equationNumber", row.equationNumber)
                                .putOpt("continuesIntoNext", if (row.continuesIntoNext) true else null),
                        )
                    }
                },
            )
            // Optional layout fingerprint; omitted when null.
            .putOpt("layoutFingerprint", fingerprint?.jsonObject())
    }

    /** Block `kind` for a parser-internal [type]/[level] pair. */
    fun kindName(type: String, level: Int): String = when (type) {
        "heading" -> "heading-$level"
        "equation" -> "displayEquation"
        else -> type
    }

    /**
     * File name for the saved report — `reading-mode-<id>.json`, where the id
     * is the report's already-hashed `meta.fileID` ([opaqueId]), never the raw
     * identity.
     */
    fun fileName(report: JSONObject): String =
        "reading-mode-${report.getJSONObject("meta").optString("fileID", "report")}.json"

    /**
     * Persist [report] as a JSON file under `<cacheDir>/export` and return it.
     */
    fun write(report: JSONObject, cacheDir: File): File {
        val dir = File(cacheDir, "export").apply { mkdirs() }
        // The name comes from the hashed file id, so a second report for the same document
        // overwrites the first.
        val file = File(dir, fileName(report))
        // The report is written with an indent of 2 spaces.
        file.writeText(report.toString(2))
        return file
    }

    /** Redact document-identity and user-text fields inside an AST object. */
    fun redactAst(ast: JSONObject): JSONObject {
        // An empty or absent fileId stays as it is instead of being hashed.
        ast.optString("fileId").takeIf { it.isNotEmpty() }?.let {
            ast.put("fileId", opaqueId(it))
        }
        ast.optJSONArray("blocks")?.let { blocks ->
            for (i in 0 until blocks.length()) {
                val block = blocks.optJSONObject(i) ?: continue
                // A JSON null text is left as null rather than being masked.
                if (block.has("text") && !block.isNull("text")) {
                    block.put("text", mask(block.getString("text")))
                }
                block.optJSONArray("sectionPath")?.let { path ->
                    for (j in 0 until path.length()) {
                        // Section titles are masked in place, keeping their positions in the path.
                        path.optString(j, null)?.let { path.put(j, mask(it)) }
                    }
                }
            }
        }
        ast.optJSONArray("outline")?.let(::redactOutline)
        ast.optJSONArray("citationMentions")?.let { mentions ->
            for (i in 0 until mentions.length()) {
                val mention = mentions.optJSONObject(i) ?: continue
                if (mention.has("label")) mention.put("label", mask(mention.getString("label")))
            }
        }
        return ast
    }

    /**
     * This recurses once per nesting level of outline children.
     */
    private fun redactOutline(nodes: JSONArray) {
        for (i in 0 until nodes.length()) {
            val node = nodes.optJSONObject(i) ?: continue
            if (node.has("title")) node.put("title", mask(node.getString("title")))
            node.optJSONArray("children")?.let(::redactOutline)
        }
    }

    /**
     * Redact [text]: letters → one fixed `x`/`X` by case, numbers (decimal,
     * letter, other) → one `0`, everything else verbatim.
     */
    fun mask(text: String): String {
        val out = StringBuilder(text.length)
        var i = 0
        while (i < text.length) {
            // Stepping by code point makes a surrogate pair produce one mask character, so the
            // output can be shorter in chars. For example, "Ab 12!" becomes "Xx 00!".
            val cp = text.codePointAt(i)
            i += Character.charCount(cp)
            when {
                // Spaces and punctuation pass through, so line breaks and word shapes stay visible
                // while the words do not.
                Character.isAlphabetic(cp) && Character.getType(cp) != Character.LETTER_NUMBER.toInt() ->
                    out.append(if (Character.isUpperCase(cp)) 'X' else 'x')
                Character.getType(cp).let {
                    it == Character.DECIMAL_DIGIT_NUMBER.toInt() ||
                        it == Character.OTHER_NUMBER.toInt() ||
                        it == Character.LETTER_NUMBER.toInt()
                } -> out.append('0')
                else -> out.appendCodePoint(cp)
            }
        }
        return out.toString()
    }

    /** Opaque, stable, non-reversible id — 12 hex of sha256. Full value never exported. */
    fun opaqueId(id: String): String {
        // Kotlin's toByteArray is UTF-8, so the same id always hashes the same and reports for one
        // document can be matched up.
        val digest = MessageDigest.getInstance("SHA-256").digest(id.toByteArray())
        // Six digest bytes give 12 hex digits, and Byte formatting stays two digits even for
        // negative bytes, so the id is always "r-" plus 12 characters.
        return "r-" + digest.take(6).joinToString("") { "%02x".format(it) }
    }

    private fun iso8601(date: Date): String {
        // A new formatter is made on each call because SimpleDateFormat is not thread-safe.
        val format = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.ROOT)
        // The literal 'Z' is correct only because the zone is UTC. Locale.ROOT keeps ASCII digits.
        format.timeZone = TimeZone.getTimeZone("UTC")
        return format.format(date)
    }
}

package com.bradania.zotero.handoff

import com.bradania.zotero.pdf.PdfContentHash
import com.bradania.zotero.util.isoFromMillis
import java.io.File
import java.time.Instant
import org.json.JSONObject

/**
 * The conventions of the handoff's JSON files: times as ISO-8601 UTC strings to the whole second,
 * objects pretty-printed, and contents identified by their lowercase-hex SHA-1.
 */
object StudentHandoffJSON {
    /** [millis] as an ISO-8601 UTC string, sub-second part dropped. */
    fun iso(millis: Long): String = isoFromMillis(millis)

    /** The epoch millis of an ISO-8601 string; throws on text that is not one. */
    fun parseIso(text: String): Long = Instant.parse(text).toEpochMilli()

    /** [millis] cut to the whole second, so it survives a round trip through [iso]. */
    fun wholeSecond(millis: Long): Long = Math.floorDiv(millis, 1000L) * 1000L

    /** [json] indented by two spaces, as the handoff files are written. */
    fun pretty(json: JSONObject): String = json.toString(2)

    /** The lowercase-hex SHA-1 of [bytes]. */
    fun sha1(bytes: ByteArray): String = PdfContentHash.sha1(bytes.inputStream())

    /** The lowercase-hex SHA-1 of [file]'s bytes; throws when the file can't be read. */
    fun sha1(file: File): String = file.inputStream().buffered().use { PdfContentHash.sha1(it) }
}

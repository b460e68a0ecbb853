package com.bradania.zotero.ai

import com.bradania.zotero.core.BradaniaCore
import com.bradania.zotero.export.SectionExtractor
import com.bradania.zotero.ink.InkSidecarStore
import com.bradania.zotero.pdf.PdfContentHash
import java.io.File
import java.time.Instant
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle
import java.util.Locale
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import org.json.JSONArray
import org.json.JSONObject

/**
 * Reads and writes the paper-card block in a paper's `.bradania-ink.json` sidecar, and decides
 * where a finished card is kept: in the sidecar beside the PDF, or in the local store.
 */
object PaperCardSidecar {

    /** A decoded paper-card block: the card, when it was made, and the content hash of the PDF
     * it was made from (`null` when the block carries none). */
    data class SidecarCard(
        val card: PaperCard,
        /** Seconds since the epoch the card was made. */
        val madeAtEpochSeconds: Long,
        /** SHA-1 of the PDF the card was made from, or `null` when the block carries none. */
        val contentSha1: String?,
    ) {
        val modelID: String get() = card.modelID
        val dropped: Int get() = card.dropped
    }

    /** Hands a sidecar target on to another device. */
    interface Push {
        fun push(target: Target)
    }

    /** Where a card is kept: the sidecar writer for cards that travel with the PDF, and the
     * local store for the rest. */
    class Keeper(
        /** Writes the card into the sidecar beside the PDF. */
        val sidecar: Writer,
        /** Where the card goes when it does not travel; null when there is no local store. */
        val local: PaperCardLocalStore?,
    )

    /** One paper a card may belong to. */
    data class Paper(
        val documentId: String,
        /** The paper's PDF on this device; null when there is none. */
        val pdf: File?,
        val title: String,
        val authors: List<String> = emptyList(),
        val year: Int? = null,
        /** SHA-1 of the PDF file's bytes, when known. */
        val contentSha1: String? = null,
        /** The bundled sample paper; [keepsCard] refuses to persist any card for it. */
        val isSample: Boolean = false,
        /** Non-null when the paper sits in a shared group; its card is then kept in the local
         * store instead of beside the PDF. */
        val groupId: String? = null,
    ) {
        /** `true` when a card may be persisted for this paper at all. */
        val keepsCard: Boolean get() = keepsCard(documentId, isSample)

        /** `true` when a card made for this paper may be written beside the PDF; `false`
         * reroutes the card to the local store. */
        val travels: Boolean get() = travels(documentId, isSample, groupId)

        /** The local store's key: the PDF's file name without `.pdf`, or [documentId] when
         * there is no file. */
        val cardKey: String get() = cardKey(pdf, documentId)

        /** `true` when the PDF exists as a file on this device. */
        val canRead: Boolean get() = pdf != null && pdf.isFile
    }

    /** Writes a card into the sidecar beside a PDF. */
    interface Writer {
        /** Replace the card under the sidecar's top-level `paperCard` key. `true` when the
         * file was written. */
        suspend fun keep(target: Target, cardJson: ByteArray): Boolean
    }

    /** The PDF and document a sidecar write is for. */
    data class Target(
        val pdf: File,
        val documentId: String,
    )

    /** Whether a card bound to [documentId] may be persisted at all: not for the sample, not
     * for a blank id, and not for a locally minted id. */
    fun keepsCard(documentId: String?, isSample: Boolean): Boolean {
        if (isSample) return false
        /**
         * The id is trimmed first, so a whitespace-only id counts as blank and "  local:abc" is
         * still refused.
         */
        val id = documentId?.trim().orEmpty()
        return id.isNotEmpty() && LOCAL_PREFIXES.none { id.startsWith(it) }
    }

    /**
     * Whether a card made for a paper may be written beside the PDF: only when it may be kept
     * at all and the paper is in no group. Otherwise the card goes to a [PaperCardLocalStore].
     * Instance callers use [Paper.travels].
     */
    fun travels(documentId: String?, isSample: Boolean, groupId: String?): Boolean {
        if (!keepsCard(documentId, isSample)) return false
        // A blank group id counts as no group, so such a card still travels.
        if (!groupId.isNullOrBlank()) return false
        return true
    }

    /** The local store's key built from a file rather than a [Paper]. */
    fun cardKey(pdf: File?, documentId: String): String =
        pdf?.name?.removeSuffix(".pdf")?.takeIf { it.isNotBlank() } ?: documentId

    /** Prefixes of locally minted source ids, which never get a persisted card. */
    val LOCAL_PREFIXES = listOf("local:", "local-")

    /** [epochSeconds] as the sidecar's ISO-8601 `madeAt`. */
    fun madeAtText(epochSeconds: Long): String = Instant.ofEpochSecond(epochSeconds).toString()

    /** The paper-card block as UTF-8 JSON bytes. */
    fun cardJson(
        card: PaperCard,
        madeAtEpochSeconds: Long,
        contentSha1: String?,
    ): ByteArray {
        val fields = JSONObject()
        for ((field, sentences) in card.fields) {
            fields.put(
                field.key,
                JSONArray().apply {
                    for (s in sentences) {
                        // Each sentence keeps its text and the numbers of the cited passages it
                        // rests on, as a JSON array of ints.
                        put(JSONObject().put("text", s.text).put("passages", JSONArray(s.passages)))
                    }
                },
            )
        }
        val passages = JSONArray()
        for (p in card.citedPassages) {
            passages.put(
                JSONObject()
                    .put("number", p.number)
                    .put("page", p.page)
                    .put("text", p.text)
                    .apply { p.canon?.let { put("canon", it.key) } },
            )
        }
        val body = JSONObject()
            .put("fields", fields)
            .put("passages", passages)
            .put("dropped", card.dropped)
            .put("modelID", card.modelID)
            .put("madeAt", madeAtText(madeAtEpochSeconds))
            .apply { contentSha1?.trim()?.takeIf { it.isNotEmpty() }?.let { put("contentSha1", it) } }
        // Kotlin's toByteArray encodes as UTF-8, matching the String(bytes) decode used on read.
        return body.toString().toByteArray()
    }

    /** The sidecar's card block decoded, or `null` when the file carries none or fails to
     * parse. */
    fun read(doc: ByteArray): SidecarCard? {
        // A cheap byte search for the key comes first, so a sidecar holding only ink is never
        // parsed as JSON.
        if (!contains(doc, "\"paperCard\"")) return null
        return runCatching {
            // A missing required field or malformed JSON becomes null instead of an exception.
            JSONObject(String(doc)).optJSONObject("paperCard")?.let(::parseCard)
        }.getOrNull()
    }

    /** A standalone card block as a [SidecarCard], or `null` when it fails to parse. */
    fun readCard(json: ByteArray): SidecarCard? = runCatching { parseCard(JSONObject(String(json))) }.getOrNull()

    /** The sidecar card beside [pdf], or `null` when there is none or it cannot be read. */
    fun readBeside(pdf: File): SidecarCard? {
        val sidecar = InkSidecarStore.sidecarFor(pdf)
        if (!sidecar.isFile) return null
        // An unreadable sidecar is treated the same as having no card.
        val bytes = runCatching { sidecar.readBytes() }.getOrNull() ?: return null
        return read(bytes)
    }

    /** Whether this PDF's sidecar carries a card, judged from the file's raw bytes. */
    fun hasCardBeside(pdf: File): Boolean = holdsCard(InkSidecarStore.sidecarFor(pdf))

    /** `true` when any of [folder]'s `.bradania-ink.json` sidecars carries a card. */
    fun anyCardIn(folder: File): Boolean =
        (folder.listFiles { f -> f.name.endsWith(".bradania-ink.json") } ?: emptyArray())
            .any(::holdsCard)

    /**
     * Whether the sidecar's bytes contain the `"paperCard"` key, without parsing the card.
     * The answer is remembered per file and reused while its size and modification time are
     * unchanged.
     */
    private fun holdsCard(sidecar: File): Boolean {
        val size = sidecar.length()
        // length() is 0 for a missing file as well as an empty one, so both count as holding no
        // card and neither is cached.
        if (size == 0L) return false // absent or empty
        val modified = sidecar.lastModified()
        val key = sidecar.absolutePath
        // The cached verdict is reused only when both size and modification time still match; a
        // change to either forces a fresh read.
        presence[key]?.let { (seenSize, seenModified, holds) ->
            if (seenSize == size && seenModified == modified) return holds
        }
        // A read failure counts as "no card" and is cached like any other verdict until the file's
        // size or time changes.
        val holds = runCatching { contains(sidecar.readBytes(), "\"paperCard\"") }.getOrDefault(false)
        // Each path has one slot, so this overwrites any earlier verdict for the file.
        presence[key] = Triple(size, modified, holds)
        return holds
    }

    /** Absolute path → `(size, mtime, carries a card)`. One slot per file: a stale verdict is
     * simply overwritten by the next miss. */
    private val presence = ConcurrentHashMap<String, Triple<Long, Long, Boolean>>()

    private fun parseCard(json: JSONObject): SidecarCard {
        val fieldsJson = json.getJSONObject("fields")
        val fields = buildMap<PaperCardField, List<PaperCardSentence>> {
            // Only known field keys are read; unknown keys in the JSON are ignored and absent ones
            // are left out of the map.
            for (field in PaperCardField.entries) {
                if (!fieldsJson.has(field.key)) continue
                val arr = fieldsJson.getJSONArray(field.key)
                val sentences = buildList {
                    for (i in 0 until arr.length()) {
                        val obj = arr.getJSONObject(i)
                        val passages = obj.getJSONArray("passages")
                        add(
                            PaperCardSentence(
                                text = obj.getString("text"),
                                passages = buildList {
                                    for (p in 0 until passages.length()) add(passages.getInt(p))
                                },
                            ),
                        )
                    }
                }
                put(field, sentences)
            }
        }
        val passagesJson = json.getJSONArray("passages")
        val passages = buildList {
            for (i in 0 until passagesJson.length()) {
                // isNull is true for an absent "canon" key too, and an unknown canon key decodes
                // to null rather than failing.
                val obj = passagesJson.getJSONObject(i)
                add(
                    PaperCardPassage(
                        number = obj.getInt("number"),
                        page = obj.getInt("page"),
                        text = obj.getString("text"),
                        canon = if (obj.isNull("canon")) null else SectionExtractor.Canon.entries.firstOrNull { it.key == obj.optString("canon") },
                    ),
                )
            }
        }
        // "dropped" and "modelID" are required; a missing one throws, and the caller's runCatching
        // turns that into null.
        val card = PaperCard(fields, passages, json.getInt("dropped"), json.getString("modelID"))
        // madeAt is read as an ISO-8601 instant, falling back to an offset datetime; it is then
        // cut to whole seconds.
        return SidecarCard(
            card = card,
            madeAtEpochSeconds = parseInstant(json.getString("madeAt")).epochSecond,
            contentSha1 = if (json.isNull("contentSha1")) null else json.optString("contentSha1").takeIf { it.isNotEmpty() },
        )
    }

    /** `madeAt` as ISO-8601 instant, falling back to an offset datetime. */
    private fun parseInstant(text: String): Instant = runCatching { Instant.parse(text) }
        .getOrElse { OffsetDateTime.parse(text).toInstant() }

    /** Byte-subsequence search for the UTF-8 bytes of [needle], without decoding [bytes]. */
    private fun contains(bytes: ByteArray, needle: String): Boolean {
        val n = needle.toByteArray()
        // When the needle is longer than the bytes, this range is empty and the search returns
        // false without indexing past the end.
        outer@ for (i in 0..bytes.size - n.size) {
            for (j in n.indices) if (bytes[i + j] != n[j]) continue@outer
            return true
        }
        return false
    }

    /** [epochSeconds] as a medium-length localized date in [zone]. */
    fun dateText(epochSeconds: Long, locale: Locale, zone: ZoneId = ZoneId.systemDefault()): String =
        DateTimeFormatter.ofLocalizedDate(FormatStyle.MEDIUM).withLocale(locale).withZone(zone)
            .format(Instant.ofEpochSecond(epochSeconds))

    /**
     * Files a card: nothing is kept when [keepsCard] refuses; otherwise the card is written
     * beside the PDF through [Keeper.sidecar] when it [travels], and into [Keeper.local] when
     * it does not. Without [contentSha1], the PDF is hashed first.
     *
     * @return `true` if the card was persisted; `false` when it was refused, there was no
     *   local store, or writing failed.
     */
    suspend fun keep(
        pdf: File,
        documentId: String?,
        groupId: String?,
        isSample: Boolean,
        card: PaperCard,
        contentSha1: String?,
        keeper: Keeper,
        madeAtEpochSeconds: Long = System.currentTimeMillis() / 1000,
    ): Boolean {
        // The null check also lets documentId be used as a non-null String for Target and cardKey
        // below.
        if (documentId == null || !keepsCard(documentId, isSample)) return false
        return try {
            // A blank supplied hash counts as absent and the PDF is hashed instead; an empty hash
            // result leaves contentSha1 out of the block.
            val sha1 = contentSha1?.trim()?.takeIf { it.isNotEmpty() } ?: PdfContentHash.sha1(pdf).takeIf { it.isNotEmpty() }
            val json = cardJson(card, madeAtEpochSeconds, sha1)
            if (travels(documentId, isSample, groupId)) {
                val target = Target(pdf, documentId)
                keeper.sidecar.keep(target, json)
            } else {
                // With no local store, a card that does not travel is not kept and the call
                // returns false.
                keeper.local?.keep(cardKey(pdf, documentId), json)
                    ?: false
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            false
        }
    }

    /** Writes [cardJson] into [pdf]'s sidecar through [set], which edits the sidecar's bytes.
     *
     * @return `true` once the sidecar update has run. */
    suspend fun keepInFile(pdf: File, cardJson: ByteArray, set: (ByteArray, ByteArray) -> ByteArray = BradaniaCore::inkSetPaperCard): Boolean {
        val store = InkSidecarStore(pdf)
        // Any failure inside update propagates as an exception rather than a false result; the
        // true below is reached only after update returns.
        store.update { doc -> set(doc, cardJson) }
        return true
    }
}

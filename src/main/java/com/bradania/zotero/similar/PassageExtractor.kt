package com.bradania.zotero.similar

import com.bradania.zotero.core.BradaniaCore
import com.bradania.zotero.pdf.OpenPdfDocument
import com.bradania.zotero.reader.OpenPaper
import com.bradania.zotero.reading.AstExtractor
import com.bradania.zotero.reading.ReadingAstCache
import java.io.File
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Reads passages out of a prepared reading AST, and tells the caller what AST a document
 * opens with.
 *
 * [structure] reuses the reader's cached AST under `cacheDir` when one exists, falling back to
 * [AstExtractor] only when there is none.
 */
object PassageExtractor {

    /** Directory under `cacheDir` holding the reader's cached ASTs. */
    const val AST_DIR = "reading-ast"

    /**
     * Blocks shorter than this do not become passages.
     */
    const val MIN_CHARS = 80

    /**
     * Version of the passage selection, folded into [stamp] so that changing which blocks count
     * as passages re-indexes the library.
     */
    private const val VERSION = 1

    /**
     * Only these kinds become passages. The kind is read by kindOf, either as a plain string or as
     * an object's "type".
     */
    private val KINDS = setOf("paragraph", "caption")

    /**
     * "146059-1745000000000-e12-a39-p1" — size, mtime, and a fixed version suffix.
     *
     * Size and mtime make a PDF replaced in place count as a different source.
     */
    fun stamp(pdf: File): String =
        "${pdf.length()}-${pdf.lastModified()}-e12-a39-p$VERSION"

    /**
     * Prepared AST bytes for [paper]. Reuses the reader's cached AST when one exists; falls back to
     * [AstExtractor] only when it does not, so an unread paper can still be scanned.
     */
    suspend fun structure(doc: OpenPdfDocument, paper: OpenPaper, cacheDir: File?): ByteArray {
        // A null cacheDir skips the cache lookup, so every call rebuilds the AST through
        // AstExtractor.
        val cached = cacheDir?.let { cachedStructure(it, paper) }
        return cached ?: AstExtractor.buildAstJson(doc, paper.fileId, null)
    }

    /**
     * The reader's cached prepared AST, or null when it is missing, empty or unreadable.
     */
    internal fun cachedStructure(cacheDir: File, paper: OpenPaper): ByteArray? {
        // With no cache key there is nothing to look up, so the caller falls back to extraction.
        val key = ReadingAstCache.key(paper.fileId, paper.file) ?: return null
        val file = File(File(cacheDir, AST_DIR), "$key.json")
        // A missing file, a read failure or zero bytes all give null. The caller then rebuilds
        // instead of parsing an empty AST.
        return runCatching { file.takeIf { it.isFile }?.readBytes() }.getOrNull()?.takeIf { it.isNotEmpty() }
    }

    /**
     * Passages from a raw AST, run through [prepare] first.
     */
    fun passages(
        ast: ByteArray,
        prepare: (ByteArray) -> ByteArray = BradaniaCore::readingPrepare,
    ): List<PassageStore.Passage> = fromEnvelope(String(prepare(ast), Charsets.UTF_8))

    /**
     * Passages from one prepared envelope: reads `ast`, keeping only the blocks the envelope's
     * `blocks` show.
     */
    fun fromEnvelope(envelopeJson: String): List<PassageStore.Passage> {
        val envelope = JSONObject(envelopeJson)
        // With no blocks, shown ends up empty but not null, so fromPreparedAst admits nothing.
        val blocks = envelope.optJSONArray("blocks") ?: JSONArray()
        // The shown ids: a paragraph's `sourceBlockID`, and any block's `captionBlockID`.
        val shown = buildSet {
            for (index in 0 until blocks.length()) {
                val block = blocks.optJSONObject(index) ?: continue
                if (kindOf(block.opt("kind")) == "paragraph") block.optString("sourceBlockID").takeIf(String::isNotEmpty)?.let(::add)
                block.optString("captionBlockID").takeIf(String::isNotEmpty)?.let(::add)
            }
        }
        // A missing "ast" gives "", which yields no passages.
        return fromPreparedAst(envelope.optString("ast"), shown)
    }

    /**
     * Passages from a prepared AST: paragraph and caption blocks of at least [MIN_CHARS]
     * characters, each id once, limited to [shown] when it is given.
     */
    @Throws(JSONException::class)
    fun fromPreparedAst(
        json: String,
        shown: Set<String>? = null,
    ): List<PassageStore.Passage> {
        // Returns early because JSONObject would throw on an empty string.
        if (json.isEmpty()) return emptyList()
        val blocks = JSONObject(json).optJSONArray("blocks") ?: return emptyList()
        val out = ArrayList<PassageStore.Passage>()
        val seen = HashSet<String>() // the first block with an id wins
        for (index in 0 until blocks.length()) {
            val block = blocks.optJSONObject(index) ?: continue
            // Unknown kinds are skipped, not admitted.
            val kind = kindOf(block.opt("kind")) ?: continue
            if (kind !in KINDS) continue
            val text = clean(block.optString("text"))
            // Length is measured after clean, so sentinels and whitespace runs don't count toward
            // MIN_CHARS.
            if (text.length < MIN_CHARS) continue
            val id = block.optString("id").takeIf { it.isNotEmpty() } ?: continue
            if (shown != null && id !in shown) continue
            // The id is claimed only after the other filters pass. A short first block cannot
            // block a later, longer block with the same id.
            if (!seen.add(id)) continue
            val page = firstPage(block.optJSONArray("quads"))
            out += PassageStore.Passage(
                blockId = id,
                kind = kind,
                sectionPath = block.optJSONArray("sectionPath")?.let { path ->
                    (0 until path.length()).map { path.optString(it) }.filter(String::isNotBlank)
                } ?: emptyList(),
                page = page,
                text = text,
            )
        }
        return out
    }

    /**
     * Any other value, or an object without "type", gives null and its block is skipped.
     */
    private fun kindOf(value: Any?): String? = when (value) {
        is String -> value
        is JSONObject -> value.optString("type").takeIf { it.isNotEmpty() }
        else -> null
    }

    /** Zero-based page of the first quad, 0 when there is none. */
    private fun firstPage(quads: JSONArray?): Int =
        quads?.optJSONObject(0)?.optInt("page", 1)?.minus(1)?.coerceAtLeast(0) ?: 0

    /**
     * Turns U+FFFE and STX sentinels into spaces, collapses whitespace runs and trims.
     */
    internal fun clean(text: String): String = text
        .replace('\uFFFE', ' ')
        .replace('\u0002', ' ')
        .replace(Regex("\\s+"), " ")
        .trim()
}

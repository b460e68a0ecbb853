package com.bradania.zotero.reading

import com.bradania.zotero.pdf.OpenPdfDocument
import com.bradania.zotero.util.AtomicFiles
import java.io.File
import org.json.JSONArray
import org.json.JSONObject

/**
 * The reading AST of each PDF, built once by [AstExtractor] and kept under
 * `cacheDir/reading-ast/<key>.json`, with the pages found to carry a download stamp beside it.
 */
object ReadingAstCache {
    private const val DIR = "reading-ast"

    /** The pages of a build found to carry a download stamp, out of the first [scanned] pages. */
    class StampPages(val pages: Set<Int>, val scanned: Int)

    /**
     * The cache key of [fileId]'s PDF [file]: its id, size, change time and the AST schema, so a
     * changed file or schema is built anew. Null when the file is missing.
     */
    fun key(fileId: String, file: File?): String? {
        if (file == null || !file.isFile) return null
        // The id may come from a path or a server, so only file-name characters are kept.
        val id = fileId.replace(Regex("[^A-Za-z0-9._-]"), "_")
        return "$id-${file.length()}-${file.lastModified()}-v${AstExtractor.AST_SCHEMA_VERSION}"
    }

    /**
     * The AST of [doc]: the cached one when [pdf] and [cacheDir] name one, else built and cached.
     * [onPreview] receives the early AST of the first pages while a long document is built.
     */
    suspend fun astJson(
        doc: OpenPdfDocument,
        fileId: String,
        pdf: File?,
        cacheDir: File?,
        onPreview: ((ByteArray) -> Unit)? = null,
    ): ByteArray {
        val file = astFile(fileId, pdf, cacheDir)
        file?.takeIf { it.isFile }?.readBytes()?.takeIf { it.isNotEmpty() }?.let { return it }
        val bytes = AstExtractor.buildAstJson(
            doc,
            fileId,
            onPreview?.let { preview -> { bytes: ByteArray -> preview(bytes) } },
            onStampPages = file?.let { ast -> { stamps -> write(stampFile(ast), stampJson(stamps)) } },
        )
        file?.let { write(it, bytes) }
        return bytes
    }

    /** The stamp pages noted when [fileId]'s AST was built; null when none were noted. */
    suspend fun stampPages(fileId: String, pdfFile: File?, cacheDir: File?): StampPages? {
        val file = astFile(fileId, pdfFile, cacheDir)?.let(::stampFile)?.takeIf { it.isFile } ?: return null
        return runCatching {
            val json = JSONObject(file.readText())
            val pages = json.getJSONArray("pages")
            StampPages((0 until pages.length()).mapTo(HashSet()) { pages.getInt(it) }, json.getInt("scanned"))
        }.getOrNull()
    }

    /** The bytes the cache holds under [cacheDir]. */
    fun sizeBytes(cacheDir: File): Long =
        File(cacheDir, DIR).walkBottomUp().filter { it.isFile }.sumOf { it.length() }

    /** Drops every cached AST under [cacheDir]. */
    fun clear(cacheDir: File) {
        File(cacheDir, DIR).deleteRecursively()
    }

    private fun astFile(fileId: String, pdf: File?, cacheDir: File?): File? {
        cacheDir ?: return null
        val key = key(fileId, pdf) ?: return null
        return File(File(cacheDir, DIR), "$key.json")
    }

    private fun stampFile(ast: File) = File(ast.parentFile, ast.name.removeSuffix(".json") + ".stamps")

    private fun stampJson(stamps: StampPages): ByteArray =
        JSONObject()
            .put("pages", JSONArray(stamps.pages.sorted()))
            .put("scanned", stamps.scanned)
            .toString()
            .toByteArray()

    /** Writes the whole file at once, so a reader never sees half of it. */
    private fun write(file: File, bytes: ByteArray) {
        file.parentFile?.mkdirs()
        AtomicFiles.write(file, bytes)
    }
}

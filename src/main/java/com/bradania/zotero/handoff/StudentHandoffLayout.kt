package com.bradania.zotero.handoff

import com.bradania.zotero.edition.BradaniaEdition
import java.io.File

/**
 * The `.rectolyread` **Student Handoff Package** layout. A ZIP container ([MIME_TYPE]):
 * ```
 *   manifest.json                    — StudentHandoffManifest, paper index
 *   purchase.jws                     — signed purchase, when present
 *   papers/<fileId>/paper.pdf        — the paper's PDF
 *   papers/<fileId>/annotations.json — the annotation snapshot
 *   papers/<fileId>/guide.json       — the guide
 *   imported-by                      — import receipts
 * ```
 */
object StudentHandoffLayout {
    const val MANIFEST = "manifest.json"
    const val PURCHASE = "purchase.jws"
    const val PAPERS = "papers"
    const val PDF = "paper.pdf"
    const val ANNOTATIONS = "annotations.json"
    const val GUIDE = "guide.json"

    const val IMPORTED_BY = "imported-by"
    const val MIME_TYPE = "application/vnd.bradania.read+zip"
    const val FILE_EXTENSION = "rectolyread"

    /** Application ids of the editions in [BradaniaEdition]. */
    val ZOTERO_ID: String = BradaniaEdition.ZOTERO.applicationId
    val READ_ID: String = BradaniaEdition.READ.applicationId
    /** The Read edition's Pro product id. */
    val READ_PRO_PRODUCT_ID: String = BradaniaEdition.READ.proProductId

    const val FOLDER = "handoff"

    /** The per-paper folder `papers/<fileId>/` under [root]. */
    fun paperFolder(fileId: String, root: File): File = File(File(root, PAPERS), fileId)

    /**
     * Resolve an in-handoff relative path under [root]. Returns null unless the path is non-empty,
     * does not start with `/`, contains no `\`, and has no empty, `.` or `..` segments; otherwise
     * the segments are joined onto [root].
     */
    fun resolve(relative: String, root: File): File? {
        // Absolute paths and backslashes are refused before splitting, because a backslash would
        // not be treated as a separator by the split below.
        if (relative.isEmpty() || relative.startsWith("/") || '\\' in relative) return null
        // Reject any empty or dot segment outright.
        val segs = relative.split('/')
        // Empty segments come from "//", a leading or trailing slash. Refusing ".." keeps every
        // result under root, and refusing "." keeps the results canonical.
        if (segs.any { it.isEmpty() || it == "." || it == ".." }) return null
        // Segments are joined one at a time, so "papers/a1/guide.json" becomes
        // root/papers/a1/guide.json.
        return segs.fold(root) { dir, s -> File(dir, s) }
    }

    /** A safe handoff fileId: 1–80 ASCII letters, digits, `-` or `_`. */
    fun isSafeFileId(fileId: String): Boolean =
        fileId.isNotEmpty() && fileId.length <= 80 &&
            fileId.all { (it.isLetterOrDigit() && it < '\u0080') || it == '-' || it == '_' }

    /** Replaces every other character with `_`, cuts to 80 chars, and falls back to `paper` when empty. */
    fun safeFileId(name: String): String {
        // The ASCII check keeps non-Latin letters out, so the result always passes isSafeFileId.
        // For example, "Smith 2020.pdf" becomes "Smith_2020_pdf".
        val sanitized = name.map { if ((it.isLetterOrDigit() && it < '\u0080') || it == '-' || it == '_') it else '_' }.joinToString("").take(80)
        // Mapping keeps the length, so this fallback applies only to empty input.
        return sanitized.ifEmpty { "paper" }
    }
}

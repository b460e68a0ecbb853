package com.bradania.zotero.reader

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.graphics.Matrix
import android.graphics.RectF
import android.net.Uri

import com.bradania.zotero.pdf.OpenPdfDocument

import java.util.Locale

/**
 * The decisions the link-tap path makes: which external URIs may leave the app
 * ([safeExternalUri], [openExternal]), which link box a tap lands on ([hit]),
 * where a link destination scrolls to ([pageYFromTop]), and where each page's
 * links sit in view space ([boxesFor]).
 */
object ReaderLinks {

    /** The only URI schemes this app will hand to another app from a tapped
     *  link — see [safeExternalUri]. */
    private val SAFE_SCHEMES = setOf("http", "https", "mailto")

    /**
     * Validates a URI a PDF link asked to open before anything reaches
     * `Intent.ACTION_VIEW`.
     *
     * Returns the URI to hand to the OS (possibly a normalized `https://` for a
     * bare `www.` host) or null for anything that is not an absolute URI on an
     * allowed scheme. A string with no scheme, an empty string, and anything
     * containing whitespace or a control character are all null.
     */
    fun safeExternalUri(raw: String): String? {
        val s = raw.trim()
        if (s.isEmpty()) return null
        // Whitespace or a control character anywhere inside rejects the whole link rather than
        // being stripped, so nothing after a space or newline reaches the handler.
        if (s.any { it.isWhitespace() || it.code < 0x20 }) return null
        // A bare "www." host is not itself an absolute URI — normalize it to
        // https rather than rejecting a link a reader clearly meant to open.
        if (s.startsWith("www.", ignoreCase = true)) return "https://$s"
        // No colon or a leading colon means no scheme, so a relative link like "notes/a.pdf" or
        // ":x" returns null.
        val colon = s.indexOf(':')
        if (colon <= 0) return null
        val scheme = s.substring(0, colon)
        // The scheme must start with a letter and contain only letters, digits, '+', '-' and '.';
        // otherwise null.
        if (!scheme.first().isLetter() || !scheme.all { it.isLetterOrDigit() || it in "+-." }) return null
        // Locale.ROOT keeps "MAILTO" or "HTTP" lowercasing the same on every device locale,
        // including Turkish dotless i.
        val normalizedScheme = scheme.lowercase(Locale.ROOT)
        if (normalizedScheme !in SAFE_SCHEMES) return null
        val rest = s.substring(colon + 1)
        return when (normalizedScheme) {
            // mailto: has no authority component — "mailto:" followed by at least
            // something is a valid (if minimal) target. A bare "mailto:" alone is
            // not.
            "mailto" -> if (rest.isNotEmpty()) "mailto:$rest" else null
            // http/https: an authority marker ("//") must be followed by a host.
            else -> if (rest.startsWith("//") && rest.length > 2 && rest[2] != '/') "$normalizedScheme:$rest" else null
        }
    }

    /**
     * The smallest link box containing the tap point, with slop added around
     * every side of each box.
     */
    fun hit(boxes: List<LinkBox>, x: Float, y: Float, slopX: Float, slopY: Float): LinkBox? =
        SmallestHit.pick(boxes, x, y, slopX, slopY)

    /**
     * Converts a destination y measured from the page bottom into a y measured
     * from the page top, moved up by [lead] and clamped into the page so a
     * corrupt destination cannot scroll outside it.
     */
    fun pageYFromTop(pageHeight: Float, destY: Float, lead: Float = LINK_LEAD_PT): Float =
        (pageHeight - destY - lead).coerceIn(0f, pageHeight)

    /**
     * The link boxes of the given pages, mapped into view space with each
     * page's matrix. Pages without a matrix are skipped.
     */
    suspend fun boxesFor(doc: OpenPdfDocument, pages: List<Int>, pageToView: Map<Int, Matrix>, pageCount: Int): List<LinkBox> =
        pages.flatMap { page ->
            val matrix = pageToView[page] ?: return@flatMap emptyList()
            // Links that LinkTarget.of returns null for are dropped and can never be hit.
            doc.pageLinks(page).mapNotNull { link ->
                LinkTarget.of(link, pageCount)?.let { target ->
                    val viewRect = RectF(link.bounds).also { matrix.mapRect(it) }
                    LinkBox(viewRect.left, viewRect.top, viewRect.right, viewRect.bottom, target)
                }
            }
        }

    /**
     * Hands a tapped external link to another app. Returns false instead of
     * throwing when the URI fails [safeExternalUri], when nothing on the device
     * handles it, or when starting the handler is not permitted.
     */
    fun openExternal(context: Context, uri: String): Boolean {
        val safeUri = safeExternalUri(uri) ?: return false
        // NEW_TASK lets this start from a non-Activity context.
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(safeUri)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        // A mailto target has no browsable handler requirement.
        if (!safeUri.startsWith("mailto:")) intent.addCategory(Intent.CATEGORY_BROWSABLE)
        return try {
            context.startActivity(intent)
            true
        } catch (e: ActivityNotFoundException) {
            false
        } catch (e: SecurityException) {
            false
        }
    }

    /**
     * On a 792-pt page, a destination at y=700 lands 792 − 700 − 12 = 80 from the top; one at
     * y=790 gives −10 and clamps to 0.
     */
    private const val LINK_LEAD_PT = 12f
}

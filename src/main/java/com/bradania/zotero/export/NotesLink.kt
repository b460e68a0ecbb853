package com.bradania.zotero.export

import com.bradania.zotero.edition.BradaniaEdition
import com.bradania.zotero.util.percentEncode
import java.io.ByteArrayOutputStream

/**
 * The deep link written into note bodies so it opens a spot in the reader.
 *
 * The scheme follows the edition. The host is `open`, followed by query parameters:
 * `doc` is the document ID, `file` and `group` are optional, `page` is 1-based.
 */
object NotesLink {

    /** Host of the deep link. */
    const val ACTION = "open"

    /** Marks links opened from the widget. */
    const val WIDGET_VIA = "widget"

    /** Marks links opened from a reminder. */
    const val REMINDER_VIA = "reminder"

    /** The deep-link scheme, resolved from the current edition. */
    val SCHEME: String get() = BradaniaEdition.current.urlScheme

    /**
     * A link into the reader for a highlight: `scheme://open?doc=…&page=N…`
     * (the scheme is the edition's, see [SCHEME]). `pageIndex` is 0-based; the link uses
     * 1-based `page`. Empty IDs are left out. Returns null when the document has no ID.
     * `via` marks where the link is opened from.
     */
    fun url(
        documentId: String?,
        fileId: String?,
        groupId: String?,
        pageIndex: Int,
        annotation: String?,
        via: String? = null,
    ): String? {
        if (documentId.isNullOrEmpty()) return null
        val parts =
            buildList {
                add("doc=${documentId.encode()}")
                if (!fileId.isNullOrEmpty()) add("file=${fileId.encode()}")
                if (!groupId.isNullOrEmpty()) add("group=${groupId.encode()}")
                add("page=${pageIndex.coerceAtLeast(0) + 1}")
                if (!annotation.isNullOrEmpty()) add(annotation.encode())
                if (!via.isNullOrEmpty()) add("via=${via.encode()}")
            }
        return "$SCHEME://$ACTION?${parts.joinToString("&")}"
    }

    /** The link suffix a bullet appends, or "" when no link exists. */
    fun suffix(
        documentId: String?,
        fileId: String?,
        groupId: String?,
        pageIndex: Int,
        annotation: String?,
    ): String {
        val u = url(documentId, fileId, groupId, pageIndex, annotation) ?: return ""
        return "$u)"
    }

    /** The reader spot a deep link names: document, file and group IDs, the 0-based
     *  page and the annotation ID. */
    data class Place(
        val documentId: String,
        val fileId: String?,
        val groupId: String?,
        val page: Int,
        val remoteAnnotationId: String?,
        /** Where the link was opened from; see [url]'s `via`. */
        val via: String? = null,
    ) {
        val fromWidget: Boolean get() = via == WIDGET_VIA
        val fromReminder: Boolean get() = via == REMINDER_VIA
        val fromApp: Boolean get() = fromWidget || fromReminder
    }

    /**
     * The inverse of [url]: parse a deep link back into the reader spot it names, or
     * null for anything that is not such a link. Requires `doc=`, ignores a `#fragment`
     * and matches the scheme and host case-insensitively. The first value of a key wins.
     */
    fun place(link: String): Place? {
        val t = link.trim()
        val schemeEnd = t.indexOf("://")
        if (schemeEnd < 0 || !t.substring(0, schemeEnd).equals(SCHEME, ignoreCase = true)) return null
        val rest = t.substring(schemeEnd + 3)
        val hostEnd = rest.indexOfAny(charArrayOf())
        if (!rest.substring(0, if (hostEnd < 0) rest.length else hostEnd).equals(ACTION, ignoreCase = true)) return null
        val params = HashMap<String, String>()
        for (pair in rest.substringAfter('?', "").substringBefore('#').split(*charArrayOf())) {
            val k = pair.substringBefore('=')
            if (k.isEmpty() || k in params) continue
            params[k] = pair.substringAfter('=', "").decode()
        }
        val documentId = params.placeValue("doc") ?: return null
        val page = params.placeValue("page")?.toIntOrNull()?.coerceAtLeast(1) ?: 1
        return Place(
            documentId = documentId,
            fileId = params.placeValue("file"),
            groupId = params.placeValue("group"),
            page = page - 1,
            remoteAnnotationId = params.placeValue(""),
            via = params.placeValue("via"),
        )
    }

    // An empty value counts as absent.
    private fun HashMap<String, String>.placeValue(key: String): String? = get(key)?.takeIf { it.isNotEmpty() }

    private fun String.encode(): String = percentEncode(this, "")

    /**
     * Undo [encode]. A malformed escape leaves the whole value as it is.
     */
    private fun String.decode(): String {
        if ('%' !in this) return this
        val out = ByteArrayOutputStream()
        var i = 0
        while (i < length) {
            val c = this[i]
            if (c == '%') {
                val hex = substring(i + 1, (i + 3).coerceAtMost(length))
                i += 3
                if (hex.length < 2) return this
                if (!hex.all { it in '0'..'9' || it in 'a'..'f' || it in 'A'..'F' }) return this
                out.write(hex.toInt(16))
                continue
            }
            out.write(c.toString().toByteArray(Charsets.UTF_8))
            i++
        }
        return out.toString(Charsets.UTF_8.name())
    }
}

package com.bradania.zotero.zotero

import java.io.ByteArrayOutputStream
import kotlin.math.abs
import kotlin.math.floor

import org.json.JSONArray
import org.json.JSONObject
import org.json.JSONTokener

/**
 * Reads the Zotero citation and highlight embeds in the note's HTML. Citation and highlight
 * attributes hold percent-encoded JSON; [percentDecode] restores the JSON before it is parsed.
 * Pure functions, with no Android dependencies.
 */
object ThemeNoteHtmlZotero {

    /** A zotero.org item URI: `https://zotero.org/(users|groups)/ID/items/ITEMKEY`. */
    private val uriForm = Regex(
        """^https?://(?:www\.)?zotero\.org/(users|groups)/([^/]+)/items/([A-Za-z0-9]+)$"""
    )

    /**
     * All cited sources of a citation attribute, or null when it is not a citation this reader
     * handles (no parsable JSON object, a non-object entry, no citation item with a resolvable URI).
     */
    fun citation(attribute: String): List<Citation.Item>? {
        val root = json(attribute) ?: return null
        val items = root.opt("citationItems") as? JSONArray ?: return null
        val parsed = (0 until items.length()).mapNotNull { index ->
            val item = items.opt(index) as? JSONObject ?: return null
            val uri = strings(item.opt("uris")) ?: (item.opt("uri") as? String)?.let(::listOf)
            val key = uri.orEmpty().firstNotNullOfOrNull(::itemUri) ?: return@mapNotNull null
            Citation.Item(
                itemKey = key.first,
                groupId = key.second,
                // `locator` may be a string, a number or a boolean.
                locator = when (val raw = item.opt("locator")) {
                    is String -> raw
                    is Boolean -> if (raw) "1" else "0"
                    is Number -> numberText(raw)
                    else -> null
                }?.takeIf { it.isNotBlank() }?.trim(),
                label = item.opt("label") as? String,
            )
        }
        // Entries without a resolvable item URI are skipped; null when none is left.
        return parsed.ifEmpty { null }
    }

    /**
     * The attachment, annotation and page of a highlight attribute. Null when the attribute is
     * not a parsable JSON object.
     */
    fun highlight(attribute: String): Highlight? {
        val root = json(attribute) ?: return null
        val attachmentKey = (root.opt("attachmentURI") as? String)?.let(::itemUri)?.first
        val positionRaw = (root.opt("position") as? JSONObject)?.opt("pageIndex")
        // A boolean page index reads as 1 or 0.
        val page = when (positionRaw) {
            is Boolean -> if (positionRaw) 1 else 0
            is Number -> positionRaw.toInt()
            else -> null
        }
        return Highlight(
            attachmentKey = attachmentKey,
            annotationKey = root.opt("annotationKey") as? String,
            pageIndex = page,
        )
    }

    /** The percent-decoded JSON object in [attribute], or null when it is not exactly one JSON object. */
    private fun json(attribute: String): JSONObject? = try {
        val tokener = JSONTokener(percentDecode(attribute))
        // null on a non-object value (`"..."`, `42`).
        (tokener.nextValue() as? JSONObject)
            // Trailing data rejects the embed.
            ?.takeIf { tokener.nextClean() == '\u0000' }
    } catch (e: Throwable) { null }

    /** Non-null strings of [value], or null when it is not a JSON array of strings. */
    private fun strings(value: Any?): List<String>? {
        val array = value as? JSONArray ?: return null
        return (0 until array.length()).map { array.opt(it) as? String ?: return null }
    }

    /** Whole numbers without a fraction: 20.0 reads as 20, not 20.0. */
    private fun numberText(n: Number): String {
        val value = n.toDouble()
        return if (n is Int || n is Long || (value == floor(value) && value.isFinite() && abs(value) < 1e15)) {
            value.toLong().toString()
        } else n.toString()
    }

    /** `(itemKey, groupId)` of a zotero.org item URI, or null when it is not an item URI. */
    fun itemUri(uri: String): Pair<String, String?>? {
        val match = uriForm.matchEntire(uri) ?: return null
        val (scope, ownerId, key) = match.destructured
        return key to (if (scope == "groups") ownerId else null)
    }

    /**
     * A citation as a Markdown citation with the citekeys from [keys]. When a source has no key,
     * the whole citation is kept as it was shown.
     */
    fun markdown(citation: Citation, keys: Map<String, String>): String {
        val parts = citation.items.map { item ->
            val key = keys[item.itemKey] ?: return citation.shown.trim().ifEmpty { "[@${item.itemKey}]" }
            val locator = locatorText(item)
            if (locator == null) "@$key" else "@$key, $locator"
        }
        return "[" + parts.joinToString("; ") + "]"
    }

    /**
     * A citation item's locator with its label. Known labels fold to their abbreviations, unknown
     * labels are written in full, and a `page` label is not written by name.
     */
    fun locatorText(item: Citation.Item): String? {
        val locator = item.locator ?: return null
        val label = item.label?.lowercase()?.takeIf { it.isNotEmpty() }
            ?: return locator
        if (label == "page") {
            if (!locator.startsWith("") && !locator.startsWith("")) {
                return (if (locator.any { it in "" }) "" else "") + locator
            }
            return locator
        }
        return "${LABEL_ABBREVIATIONS[label] ?: label} $locator"
    }

    /** Splits a leading page prefix off [text] as (locator, "page"); otherwise (text, null). */
    fun locatorParts(text: String): Pair<String, String?> {
        val trimmed = text.trim()
        for (prefix in listOf("", "")) {
            if (trimmed.startsWith(prefix)) {
                val rest = trimmed.substring(prefix.length).trim()
                if (rest.isNotEmpty()) return rest to "page"
            }
        }
        return trimmed to null
    }

    /** All percent-escapes in [value] decoded to UTF-8; the rest passes through. */
    fun percentDecode(value: String): String {
        if ('%' !in value) return value
        val bytes = value.toByteArray(Charsets.UTF_8)
        val out = ByteArrayOutputStream(bytes.size)
        var i = 0
        while (i < bytes.size) {
            val hi = if (bytes[i].toInt() == '%'.code && i + 2 < bytes.size) hex(bytes[i + 1]) else -1
            val lo = if (hi >= 0) hex(bytes[i + 2]) else -1
            if (hi >= 0 && lo >= 0) {
                out.write(hi shl 4 or lo)
                i += 3
            } else out.write(bytes[i++].toInt())
        }
        return out.toByteArray().toString(Charsets.UTF_8)
    }

    private fun hex(b: Byte): Int = when (b.toInt().toChar()) {
        in '0'..'9' -> b - '0'.code
        in 'a'..'f' -> b - 'a'.code + 10
        in 'A'..'F' -> b - 'A'.code + 10
        else -> -1
    }

    /** Abbreviations of the locator labels. */
    private val LABEL_ABBREVIATIONS = mapOf(
        "chapter" to "chap.", "figure" to "", "section" to "sec.", "volume" to "",
        "line" to "", "note" to "", "paragraph" to "para.",
        "table" to "", "column" to "col.", "verse" to "",
        "book" to "", "part" to "",
    )

    /**
     * One or more cited sources and how the user sees them. [link], when set, is the destination
     * a click opens; otherwise [highlight] is used.
     */
    data class Citation(val items: List<Item>, val shown: String, var link: ZoteroLink? = null,
                        val highlight: Highlight? = null) {
        data class Item(val itemKey: String, val groupId: String?, val locator: String?, val label: String?)

        /** Where a click opens: from [link] if set, else from [highlight], falling back to the first item. */
        val source: ThemeZoteroNote.Source?
            get() {
                val first = items.firstOrNull() ?: return null
                link?.let { return ThemeZoteroNote.Source(it.itemKey ?: first.itemKey, it.page ?: 0,
                    it.fileKey, it.groupId ?: first.groupId, it.annotationKey) }
                highlight?.let { return ThemeZoteroNote.Source(first.itemKey, it.pageIndex ?: 0,
                    it.attachmentKey, first.groupId, it.annotationKey) }
                return null
            }
    }

    /** A highlight annotation: its attachment, annotation and zero-based page. */
    data class Highlight(val attachmentKey: String?, val annotationKey: String?, val pageIndex: Int?)

    /**
     * A `zotero://` deep link into a library (`open-pdf` or `select`). The RFC 3986 grammar is
     * parsed by hand, so characters that [java.net.URI] rejects (such as unencoded spaces) do not
     * fail the link.
     */
    data class ZoteroLink(
        val groupId: String? = null, val fileKey: String? = null, val itemKey: String? = null,
        val page: Int? = null, val annotationKey: String? = null,
    ) {
        companion object {
            /** Null for anything that is not a well-formed `zotero://open-pdf|select/…/items/…` link. */
            fun parse(href: String): ZoteroLink? {
                // RFC 3986 scheme: ALPHA *( ALPHA / DIGIT / "+" / "-" / "." ).
                val colon = href.indexOf(':')
                if (colon <= 0) return null
                val scheme = href.substring(0, colon)
                if (!scheme[0].isAsciiLetter() || scheme.any { !(it.isAsciiLetter() || it in '0'..'9' || it == '+' || it == '-' || it == '.') }) return null
                if (!scheme.equals("zotero", ignoreCase = true)) return null
                val body = href.substring(colon + 1)
                if (!body.startsWith("//")) return null
                val afterAuthority = body.substring(2)
                val authEnd = afterAuthority.indexOfFirst { it == '/' || it == '?' || it == '#' }
                    .let { if (it < 0) afterAuthority.length else it }
                // Userinfo (anything up to and including @) and the port are dropped.
                val host = afterAuthority.substring(0, authEnd).substringAfterLast('@')
                val hostPort = if (host.startsWith("[")) host else host.substringBefore(':')
                val action = percentDecode(hostPort).lowercase()
                if (action != "open-pdf" && action != "select") return null
                val pathAndMore = afterAuthority.substring(authEnd)
                // The fragment is ignored.
                val fragmentStart = pathAndMore.indexOf('#')
                val pathQuery = if (fragmentStart < 0) pathAndMore else pathAndMore.substring(0, fragmentStart)
                val rawPath = pathQuery.indexOf('?').let { if (it < 0) pathQuery else pathQuery.substring(0, it) }
                val rawQuery = pathQuery.indexOf('?').let { if (it < 0) null else pathQuery.substring(it + 1) }
                val path = percentDecode(rawPath)

                val segments = path.split(*charArrayOf()).filter { it.isNotEmpty() }
                val base: Int
                val groupId: String?
                when {
                    segments.firstOrNull() == "library" -> {
                        groupId = null
                        base = 1
                    }
                    segments.firstOrNull() == "groups" && segments.size >= 2 -> {
                        groupId = segments[1]
                        base = 2
                    }
                    else -> return null
                }
                if (segments.getOrNull(base) != "items") return null
                val itemKey = segments.getOrNull(base + 1)?.ifEmpty { null } ?: return null

                // First occurrence of a parameter wins.
                val params = buildMap {
                    rawQuery?.split(*charArrayOf())?.forEach { pair ->
                        val equals = pair.indexOf('=')
                        if (equals < 0) return@forEach
                        val key = percentDecode(pair.substring(0, equals))
                        if (key !in keys) put(key, percentDecode(pair.substring(equals + 1)))
                    }
                }
                // A `select` link names only the item.
                if (action == "select") return ZoteroLink(groupId, itemKey = itemKey)

                // The deep-link page is one-based; the reader position is zero-based.
                val page = params["page"]?.toIntOrNull()?.let { maxOf(0, it - 1) }
                return ZoteroLink(groupId, fileKey = itemKey, page = page,
                    annotationKey = params["annotation"]?.ifEmpty { null })
            }

            private fun Char.isAsciiLetter() = this in 'a'..'z' || this in 'A'..'Z'
        }
    }
}

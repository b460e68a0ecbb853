package com.bradania.zotero.webdav

import java.io.ByteArrayOutputStream
import java.text.Normalizer
import java.time.OffsetDateTime
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import org.w3c.dom.Element

/**
 * A parsed WebDAV `207 Multi-Status` body.
 *
 * Elements are matched by namespace URI and local name, never by prefix. Every `<href>` is
 * reduced to a path, percent-decoded and normalised before it is compared with the requested
 * path; responses that are neither the requested resource nor below it are dropped.
 *
 * Entries are kept in the order the server sent them, the requested resource included.
 */
public class Multistatus private constructor(
    public val entries: List<Entry>,
) {
    /**
     * One `<response>`.
     *
     * Values the server did not report are `null`.
     */
    public class Entry internal constructor(
        /** Percent-decoded path. */
        public val href: String,
        /** The path as sent, before percent-decoding. */
        public val hrefRaw: String,
        /** This entry is the requested resource itself. */
        public val isRoot: Boolean,
        /** The response-level `<status>` code, if the response carried one. */
        public val status: Int?,
        /** `resourcetype` contains a `collection` element. */
        public val isCollection: Boolean,
        /** `getcontentlength` in bytes. */
        public val contentLength: Long?,
        /** `getlastmodified` in epoch milliseconds. */
        public val lastModified: Long?,
        /** `getcontenttype`. */
        public val contentType: String?,
        /** `getetag`, trimmed but otherwise verbatim. */
        public val etag: String?,
        /** `displayname`, for showing only; identity is the href. */
        public val displayName: String?,
    ) {
        /** The last `/`-segment of [href]. */
        public val name: String get() = href.trimEnd(*charArrayOf()).substringAfterLast('/')

        override fun toString(): String =
            "Entry(root=$isRoot, collection=$isCollection, length=$contentLength)"
    }

    /** The entries other than the requested resource. */
    public val children: List<Entry> get() = entries.filter { !it.isRoot }

    override fun toString(): String = "Multistatus(${entries.size} entries)"

    public companion object {
        internal const val DAV = ""

        /** The properties requested for sync. */
        public val ZOTERO_PROPS: List<String> = listOf("getcontentlength")

        /** The properties requested for a general directory listing. */
        public val LISTING_PROPS: List<String> = listOf(
            "resourcetype",
            "displayname",
            "getcontentlength",
            "getlastmodified",
            "getcontenttype",
            "getetag",
        )

        /** A PROPFIND body asking for [props] by name. */
        public fun propfindBody(props: List<String> = ZOTERO_PROPS): String =
            "<propfind xmlns='DAV:'><prop>" +
                props.joinToString("") { "<$it/>" } +
                "</prop></propfind>"

        /**
         * Parse a `207`, judging every `href` against [requestPath].
         *
         * Throws [WebDavError.BadResponse] if the body is not a `multistatus` document. Responses
         * whose href is neither [requestPath] nor below it are dropped.
         *
         * @param requestPath the path that was requested, not the full URL.
         */
        public fun parse(body: String, requestPath: String): Multistatus {
            val document = SafeXml.parse(body, namespaceAware = true) ?: throw WebDavError.BadResponse(207)

            val root = document.documentElement
            if (root == null || root.namespaceURI != DAV || root.localName != "multistatus") {
                throw WebDavError.BadResponse(207)
            }

            // Both sides are compared as decoded, normalised paths.
            val wanted = comparable(percentDecode(requestPath))

            val responses = document.getElementsByTagNameNS(DAV, "response")
            val entries = (0 until responses.length).mapNotNull { index ->
                entry(responses.item(index) as Element, wanted)
            }

            return Multistatus(entries)
        }

        /**
         * Read one `<response>` against [wanted], or refuse it by returning `null`.
         */
        private fun entry(response: Element, wanted: String): Entry? {
            val hrefElement = child(response, "href") ?: return null
            val href = pathOf(SafeXml.leadingText(hrefElement).trim()) ?: return null
            val path = percentDecode(href)
            val matchPath = comparable(path)

            val isRoot = matchPath == wanted
            // The separator is required, so `/a/b2` is not a member of `/a/b`.
            if (!isRoot && !matchPath.startsWith("$wanted/")) return null

            var length: Long? = null
            var modified: Long? = null
            var type: String? = null
            var etag: String? = null
            var name: String? = null
            var collection = false

            // Only propstats with status 200 (or no status) carry data; later ones overwrite
            // values from earlier ones.
            for (stat in SafeXml.elements(response).filter { it.isDav("propstat") }) {
                val status = child(stat, "status")?.let { statusCode(SafeXml.leadingText(it)) } ?: 200
                if (status != 200) continue
                val props = child(stat, "prop") ?: continue
                for (property in SafeXml.elements(props)) {
                    if (property.namespaceURI != DAV) continue
                    val text = SafeXml.leadingText(property)
                    when (property.localName) {
                        "resourcetype" -> collection = child(property, "collection") != null
                        "getcontentlength" -> text.trim().takeIf { it.isNotEmpty() }
                            ?.let { length = it.toLongOrNull() }
                        "getlastmodified" -> text.trim().takeIf { it.isNotEmpty() }
                            ?.let { modified = httpDate(it) }
                        "getcontenttype" -> type = text.trim().takeIf { it.isNotEmpty() } ?: type
                        "getetag" -> etag = text.trim().takeIf { it.isNotEmpty() } ?: etag
                        "displayname" -> name = text.ifEmpty { null } ?: name
                    }
                }
            }

            // The response-level status, outside any propstat.
            val responseStatus = child(response, "status")?.let { statusCode(SafeXml.leadingText(it)) }

            return Entry(
                href = path,
                hrefRaw = href,
                isRoot = isRoot,
                status = responseStatus,
                isCollection = collection,
                contentLength = length,
                lastModified = modified,
                contentType = type,
                etag = etag,
                displayName = name,
            )
        }

        /**
         * Decode `%XX` escapes to bytes and read the result as UTF-8.
         *
         * Malformed escapes are kept as they are rather than rejected.
         */
        public fun percentDecode(path: String): String {
            if ('%' !in path) return path
            val out = ByteArrayOutputStream(path.length)
            var i = 0
            while (i < path.length) {
                val c = path[i]
                if (c == '%' && i + 2 < path.length) {
                    val high = hexDigit(path[i + 1])
                    val low = hexDigit(path[i + 2])
                    if (high >= 0 && low >= 0) {
                        out.write(high * 16 + low)
                        i += 3
                        continue
                    }
                }
                // Everything else passes through byte-for-byte, including a malformed `%`.
                out.write(path.substring(i, i + Character.charCount(path.codePointAt(i)))
                    .toByteArray(Charsets.UTF_8))
                i += Character.charCount(path.codePointAt(i))
            }
            return out.toByteArray().toString(Charsets.UTF_8)
        }

        /**
         * `getlastmodified` in RFC 1123 form, falling back to ISO-8601 with offset.
         *
         * Returns `null` rather than throwing when neither form parses.
         */
        public fun httpDate(text: String): Long? =
            runCatching { ZonedDateTime.parse(text.trim(), DateTimeFormatter.RFC_1123_DATE_TIME).toInstant().toEpochMilli() }
                .recoverCatching { OffsetDateTime.parse(text.trim()).toInstant().toEpochMilli() }
                .getOrNull()

        /** The numeric code from a `<status>` line, or `null` if there is none. */
        private fun statusCode(line: String): Int? = Regex("").split(line.trim()).getOrNull(1)?.toIntOrNull()

        /** The path part of an href, without query or fragment. */
        private fun pathOf(href: String): String? {
            val match = Regex("").find(href)
            val path = if (match == null) href else {
                val slash = href.indexOf('/', match.range.last + 1)
                if (slash < 0) "/" else href.substring(slash)
            }
            // Query and fragment are not part of the path.
            return path.substringBefore('?').substringBefore('#')
        }

        /** NFC-normalised form used for comparing paths. */
        private fun comparable(decoded: String): String =
            Normalizer.normalize(decoded, Normalizer.Form.NFC).trimEnd(*charArrayOf())

        /** Matches by namespace URI and local name, never by prefix. */
        private fun Element.isDav(localName: String): Boolean =
            namespaceURI == DAV && this.localName == localName

        private fun child(parent: Element, localName: String): Element? =
            SafeXml.elements(parent).firstOrNull { it.isDav(localName) }

        private fun hexDigit(c: Char): Int = when (c) {
            in '0'..'9' -> c - '0'
            in 'a'..'f' -> c - 'a' + 10
            in 'A'..'F' -> c - 'A' + 10
            else -> -1
        }
    }
}

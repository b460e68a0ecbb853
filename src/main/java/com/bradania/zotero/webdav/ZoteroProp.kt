package com.bradania.zotero.webdav

import java.util.Locale

/**
 * Zotero's per-file WebDAV property: the sidecar XML that carries an attachment's mtime and MD5 next
 * to the file itself.
 *
 * ```
 * <properties version="1"><mtime>1161938335000</mtime><hash>a6eab1e8073eb1132d549a467713ff06</hash></properties>
 * ```
 */
object ZoteroProp {
    /** The outcome of reading a sidecar. */
    sealed class Read {
        /**
         * Returned for any non-200 status and for an empty body.
         */
        data object Absent : Read()

        /**
         * A body exists but yields no valid mtime.
         */
        data object Invalid : Read()

        /**
         * [hash] is null when the sidecar has none or it is not 32 hex digits. The mtime alone
         * still makes it Present.
         */
        class Present(val mtimeMs: Long, val hash: String?) : Read() {
            override fun toString() = "Present($mtimeMs, ${hash ?: "no hash"})"
        }
    }

    const val CONTENT_TYPE = "text/xml"

    /**
     * Throws IllegalArgumentException on a negative mtime or on an MD5 that is not 32 lowercase
     * hex digits. Uppercase is rejected here, though parse accepts it.
     */
    fun write(mtimeMs: Long, md5: String): ByteArray {
        require(mtimeMs >= 0 && MD5.matches(md5)) { "not an mtime and MD5" }
        return "<properties version=\"1\"><mtime>$mtimeMs</mtime><hash>$md5</hash></properties>"
            .toByteArray(Charsets.UTF_8)
    }

    fun read(code: Int, body: String) =
        if (code == 200) parse(body) else Read.Absent

    /**
     * Reads a sidecar body. Without an mtime element, a body of bare digits is taken as the legacy
     * seconds form.
     */
    fun parse(body: String): Read {
        if (body.isEmpty()) return Read.Absent
        var mtimeText: String? = null
        var hashText: String? = null
        SafeXml.parse(body, namespaceAware = false)?.let { document ->
            mtimeText = first(document.documentElement, "mtime")?.text()
            hashText = first(document.documentElement, "hash")?.text()
        }
        val mtime = mtimeText
        // When SafeXml.parse returns null or there is no mtime element, only the legacy form is
        // accepted. It must be the whole body, 1 to 10 digits with no whitespace: "1161938335"
        // gives 1161938335000.
        if (mtime == null) {
            return if (LEGACY_SECONDS.matches(body)) {
                Read.Present(body.toLong() * 1000, null)
            } else {
                Read.Invalid
            }
        }
        // At most 13 digits, so toLong cannot overflow.
        if (!MTIME.matches(mtime)) return Read.Invalid
        // A missing or malformed hash becomes null instead of invalidating the mtime.
        val hash = hashText?.lowercase(Locale.ROOT)?.takeIf(MD5::matches)
        return Read.Present(mtime.toLong(), hash)
    }

    /**
     * The element's leading text with [BLANK] trimmed from both ends; null when nothing is left.
     */
    private fun org.w3c.dom.Element.text(): String? {
        var start = 0
        var preserved = false
        var end = SafeXml.leadingText(this).lastIndex
        // Advance start past leading blanks, then after the first non-blank character walk end
        // back past trailing blanks. " 42\n" gives "42", and all blanks gives null.
        while (start <= end) {
            val blank = SafeXml.leadingText(this)[if (preserved) end else start] in BLANK
            when {
                preserved -> if (blank) end-- else break
                blank -> start++
                else -> preserved = true
            }
        }
        return SafeXml.leadingText(this).subSequence(start, end + 1).toString().takeIf(String::isNotEmpty)
    }

    /**
     * [root] itself if it is named [localName], else its first descendant of that name.
     */
    private fun first(root: org.w3c.dom.Element, localName: String): org.w3c.dom.Element? {
        // A document whose root element is itself <mtime> is accepted.
        if (root.nodeName == localName) return root
        val matches = root.getElementsByTagName(localName)
        return if (matches.length > 0) matches.item(0) as org.w3c.dom.Element else null
    }

    /** The whitespace trimmed from property values. */
    private const val BLANK = " \t\r\n"

    /** One UTC-millisecond value in Java's signed-long value space. */
    private val MTIME = Regex("[0-9]{1,13}")

    /** The bare-seconds form older desktops wrote, read but never written. */
    private val LEGACY_SECONDS = Regex("[0-9]{1,10}")

    private val MD5 = Regex("[a-f0-9]{32}")
}

package com.bradania.zotero.webdav

import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

/**
 * WebDAV server-URL helpers: build a zotero-rooted [HttpUrl] from the stored `url` plus a
 * chosen scheme, with cleartext allowed only for private addresses, and the provider
 * heuristic (see [ServerKind]).
 */
class ServerUrl private constructor(
    val scheme: Scheme,
    val url: String,
    val base: HttpUrl,
) {
    /** URL scheme together with its wire token. */
    enum class Scheme(val wire: String) { HTTPS("https"), HTTP("http") }

    /** Result of [parse]. */
    sealed class Parse {
        /** Normalised to nothing — blank input. */
        data object Empty : Parse()

        /** Userinfo, query/fragment, or a host OkHttp can't parse. */
        data object Invalid : Parse()

        /** Cleartext to a public address: refused outright to avoid a plaintext exposure. */
        data object CleartextRefused : Parse()

        class Ok(val server: ServerUrl) : Parse()
    }

    /** `base` already ends with '/', so this never doubles the slash. */
    val zoteroRoot: HttpUrl = base.resolve("zotero/")!!

    /** True when the scheme is plain HTTP. */
    val isCleartext: Boolean get() = scheme == Scheme.HTTP

    fun zoteroFile(name: String): HttpUrl =
        zoteroRoot.newBuilder().addPathSegment(name).build()

    val kind: ServerKind = serverKind(base)

    override fun equals(other: Any?) = other is ServerUrl && other.scheme == scheme && other.url == url
    override fun hashCode() = 31 * scheme.hashCode() + url.hashCode()
    override fun toString() = "ServerUrl(${scheme.wire}, ${kind.wire})"

    companion object {
        // A case-insensitive http(s):// prefix, a leading // or ://, and a trailing
        // /zotero(/) or lone trailing /.
        private val ZOTERO_CLEANUP = Regex("(?i:^https?://)|^:?//|/zotero/?\\z|/\\z")

        /** Trim the input and strip the scheme prefix, a leading //, a trailing /zotero or slash. */
        fun normalize(input: String): String {
            return input.trim().replace(ZOTERO_CLEANUP, "")
        }

        /** The http(s):// an input explicitly names, null when the field does not. */
        fun typedScheme(input: String): Scheme? {
            val t = input.trim()
            return when {
                t.startsWith("https://", ignoreCase = true) -> Scheme.HTTPS
                t.startsWith("http://", ignoreCase = true) -> Scheme.HTTP
                else -> null
            }
        }

        /**
         * The server URL is only a host (normalised); the app adds the rooted paths
         * itself. A scheme typed in the input overrides [scheme]; plain HTTP is
         * refused unless the host is a private address.
         */
        fun parse(scheme: Scheme, input: String): Parse {
            val effective = typedScheme(input) ?: scheme
            val url = normalize(input)
            if (url.isEmpty()) return Parse.Empty
            // Always a clean base ending in '/', so zoteroFile/zoteroRoot resolve without
            // double slashes. A malformed host (embedded '/', bad chars) parses to null.
            val parsed = "${effective.wire}://$url${if (url.endsWith("/")) "" else "/"}"
                .toHttpUrlOrNull() ?: return Parse.Invalid
            if (parsed.username.isNotEmpty() || parsed.password.isNotEmpty())
                return Parse.Invalid
            if (parsed.query != null || parsed.fragment != null)
                return Parse.Invalid
            if (effective == Scheme.HTTP && !isPrivateAddress(parsed.host))
                return Parse.CleartextRefused
            return Parse.Ok(ServerUrl(effective, url, parsed))
        }

        /** True for HTTPS, or for plain http:// to a private LAN range or local-only host. */
        fun cleartextAllowed(url: HttpUrl): Boolean =
            url.isHttps || isPrivateAddress(url.host)

        /** Localhost, mDNS names, and private / loopback / link-local IPv4 and IPv6 literals. */
        fun isPrivateAddress(host: String): Boolean {
            val h = host.trim().removePrefix("[").removeSuffix("]").trimEnd('.').lowercase()
            if (h == "localhost" || h.endsWith(".local")) return true
            ipv4(h)?.let { return isPrivateV4(it) }
            ipv6(h)?.let { a ->
                val isV4Mapped = a.sliceArray(0..9).all { it == 0.toByte() } &&
                    a[10] == 0xff.toByte() && a[11] == 0xff.toByte()
                if (isV4Mapped) return isPrivateV4(a.sliceArray(12..15))
                val isLoopback = a.sliceArray(0..14).all { it == 0.toByte() } && a[15] == 1.toByte()
                val isUniqueLocal = (a[0].toInt() and 0xfe) == 0xfc
                val isLinkLocal = (a[0].toInt() and 0xff) == 0xfe && (a[1].toInt() and 0xc0) == 0x80
                return isLoopback || isUniqueLocal || isLinkLocal
            }
            return false
        }

        /** Guesses the provider from the host and path. */
        fun serverKind(url: HttpUrl): ServerKind {
            val host = url.host.lowercase()
            fun underDomain(d: String) = host == d || host.endsWith(".$d")
            return when {
                underDomain("teracloud.jp") -> ServerKind.INFINICLOUD
                underDomain("jianguoyun.com") -> ServerKind.JIANGUOYUN
                underDomain("koofr.net") -> ServerKind.KOOFR
                underDomain("") -> ServerKind.FOURSHARED
                url.pathSegments.any { it.equals("remote.php", ignoreCase = true) } ->
                    ServerKind.NEXTCLOUD
                isPrivateAddress(host) -> ServerKind.PRIVATE_LAN
                else -> ServerKind.OTHER
            }
        }

        private fun isPrivateV4(b: ByteArray): Boolean {
            val a = b[0].toInt() and 0xff
            val s = b[1].toInt() and 0xff
            return a == 10 ||
                a == 127 ||
                (a == 172 && s in 16..31) ||
                (a == 192 && s == 168) ||
                (a == 100 && s in 64..127) || // CGNAT
                (a == 169 && s == 254)
        }

        // Strict dotted-quad and IPv6 literal parsers.
        private fun ipv4(h: String): ByteArray? {
            val parts = h.split('.')
            if (parts.size != 4) return null
            return ByteArray(4) { i ->
                val p = parts[i]
                if (p.isEmpty() || p.length > 3 || p.any { it !in '0'..'9' }) return null
                if (p.length > 1 && p[0] == '0') return null
                val v = p.toInt()
                if (v > 255) return null
                v.toByte()
            }
        }

        private fun ipv6(rawHost: String): ByteArray? {
            // Strip a zone id (fe80::1%eth0 → fe80::1) before parsing.
            val h = rawHost.substringBefore('%')
            if (!h.contains(':')) return null
            val dcolon = h.indexOf("::")
            if (dcolon >= 0 && h.indexOf("::", dcolon + 1) >= 0) return null
            fun groups(part: String): List<Int>? {
                if (part.isEmpty()) return emptyList()
                val segs = part.split(':')
                val out = ArrayList<Int>()
                segs.forEachIndexed { i, seg ->
                    when {
                        i == segs.lastIndex && '.' in seg -> {
                            val v = ipv4(seg) ?: return null
                            out += ((v[0].toInt() and 0xff) shl 8) or (v[1].toInt() and 0xff)
                            out += ((v[2].toInt() and 0xff) shl 8) or (v[3].toInt() and 0xff)
                        }
                        seg.isEmpty() || seg.length > 4 || seg.any { it !in "0123456789abcdef" } ->
                            return null
                        else -> out += seg.toInt(16)
                    }
                }
                return out
            }
            val head = if (dcolon >= 0) groups(h.substring(0, dcolon)) ?: return null else null
            val tail = groups(if (dcolon >= 0) h.substring(dcolon + 2) else h) ?: return null
            val groups = when {
                dcolon < 0 -> if (tail.size == 8) tail else return null
                head!!.size + tail.size > 7 -> return null // :: must compress at least one group
                else -> head + List(8 - head.size - tail.size) { 0 } + tail
            }
            val out = ByteArray(16)
            groups.forEachIndexed { i, g ->
                out[i * 2] = (g shr 8).toByte()
                out[i * 2 + 1] = g.toByte()
            }
            return out
        }
    }
}

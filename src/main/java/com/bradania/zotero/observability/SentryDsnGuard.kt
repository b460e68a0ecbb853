package com.bradania.zotero.observability

import com.bradania.zotero.edition.BradaniaEdition
import java.security.MessageDigest

/**
 * Decides whether the Sentry DSN compiled into this build is allowed to start Sentry at all, by
 * matching the DSN's digest against the known project fingerprints.
 */
object SentryDsnGuard {

    /** Built from [BradaniaEdition.current]'s `serverName`; compared against the owner of the DSN's fingerprint. */
    val EDITION: String get() = BradaniaEdition.current.serverName

    /** SHA-256 digest of the `mendeley` DSN. */
    const val MENDELEY_DIGEST = "3c23825cd7966a448d8628b06c0afadbb44098e362a4fea40f84a07b47aaf57c"

    /** SHA-256 digest of the `zotero` DSN. */
    const val ZOTERO_DIGEST = "74afd1fef66a67ee15497f74d4ddc8c6b30e066a6e84a0a1e2dff3f3be641584"

    /** SHA-256 digest of the `read` DSN. */
    const val READ_DIGEST = "47ad59af7e2f54b49ba3ecc201802da4b0e8bfa7fc15bd863ebe3054bcc2c640"

    /** Owner -> digest. Compiled in, so the guard works without any runtime configuration. */
    val fingerprints: Map<String, String> = mapOf(
        "mendeley" to MENDELEY_DIGEST,
        "zotero" to ZOTERO_DIGEST,
        "read" to READ_DIGEST,
    )

    /**
     * - [EXPECTED]: the fingerprint this edition owns. Safe to initialize.
     * - [MISSING]: no DSN, or one that is blank after normalization.
     * - [OTHER_EDITION]: a known fingerprint, but owned by another edition.
     * - [UNKNOWN]: a DSN that matches none of [fingerprints].
     */
    enum class Verdict { MISSING, EXPECTED, OTHER_EDITION, UNKNOWN }

    /** [fingerprints] defaults to this object's own map; callers may pass another one. */
    fun verdict(dsn: String?, fingerprints: Map<String, String> = this.fingerprints): Verdict {
        // A null DSN is reported as MISSING before any hashing is attempted.
        if (dsn == null) return Verdict.MISSING
        // Normalized first — see [normalize]; whitespace alone counts as no DSN.
        val normalized = normalize(dsn)
        // A DSN made only of whitespace normalizes to the empty string, so it is treated the same
        // as null.
        if (normalized.isEmpty()) return Verdict.MISSING
        // digest normalizes again, but stripping whitespace a second time changes nothing.
        val digest = digest(normalized)
        // Looks the digest up in the map passed in, which is not necessarily this object's own
        // map.
        val owner = ownerOf(digest, fingerprints)
        return when {
            // The owner must equal the edition's serverName exactly. A known DSN whose key differs
            // from serverName is reported as OTHER_EDITION.
            owner == EDITION -> Verdict.EXPECTED
            owner != null -> Verdict.OTHER_EDITION
            else -> Verdict.UNKNOWN
        }
    }

    /** Resolves a digest to the key that owns it, or null if it matches none. Compared case-insensitively. */
    fun ownerOf(digest: String, fingerprints: Map<String, String> = this.fingerprints): String? {
        // digest always yields lowercase hex, so lowercasing here only matters for stored values
        // written in uppercase. If two keys share a digest, the first in map order wins.
        val lower = digest.lowercase()
        return fingerprints.entries.firstOrNull { it.value.lowercase() == lower }?.key
    }

    /**
     * Whether a given [verdict] is allowed to initialize the SDK in [isRelease].
     *
     * - [Verdict.MISSING]: always false.
     * - [Verdict.EXPECTED]: always true.
     * - [Verdict.OTHER_EDITION]: always false.
     * - [Verdict.UNKNOWN]: true for debug, false for release.
     */
    fun mayStart(verdict: Verdict, isRelease: Boolean): Boolean = when (verdict) {
        Verdict.MISSING -> false
        Verdict.EXPECTED -> true
        Verdict.OTHER_EDITION -> false
        // An unrecognized DSN may start Sentry only in non-release builds.
        Verdict.UNKNOWN -> !isRelease
    }

    /** Strips all whitespace — the only normalization [digest] applies. */
    fun normalize(dsn: String): String =
        dsn.filterNot { it.isWhitespace() }

    fun digest(dsn: String): String {
        val bytes = MessageDigest.getInstance("SHA-256")
            .digest(normalize(dsn).toByteArray(Charsets.UTF_8))
        // Each byte becomes two lowercase hex characters, for example -1 becomes "ff", so 32 bytes
        // give 64 characters.
        return bytes.joinToString("") { "%02x".format(it) }
    }
}

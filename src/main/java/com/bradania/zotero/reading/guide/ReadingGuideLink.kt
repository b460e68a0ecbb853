package com.bradania.zotero.reading.guide

import com.bradania.zotero.edition.BradaniaEdition

import java.net.URI
import java.net.URLDecoder
import java.net.URLEncoder

/**
 * Deep links into the reading guide, of the form
 * `<urlScheme>://guide?paper=…&open=…&via=…`, on the edition's own URL scheme. Only editions
 * that offer the reading guide write or accept them.
 */
object ReadingGuideLink {
    /** The host inside `<urlScheme>://guide?paper=…&open=step&via=widget`. */
    const val HOST = "guide"

    /** The scheme [edition] deep-links into. */
    fun scheme(edition: BradaniaEdition): String = edition.urlScheme

    /**
     * A link for [paperKey], carrying where to open and which place sent it there. Null where the
     * edition offers no guide, or for an empty key.
     */
    fun url(
        paperKey: String,
        open: Open,
        via: Via,
        edition: BradaniaEdition = BradaniaEdition.current,
    ): String? {
        if (!edition.offersReadingGuide || paperKey.isEmpty()) return null

        // URLEncoder writes form encoding; the replaces turn it into plain percent-encoding, e.g.
        // "a b*~" becomes "a%20b%2A~", so urlDecoded reads it back unchanged.
        val key = paperKey.encodedForUrl()
        return "${scheme(edition)}://$HOST?paper=$key&open=${open.wire}&via=${via.wire}"
    }

    /**
     * The target named by [url], or null when it is not a guide link for this edition or names no
     * paper.
     */
    fun target(url: String?, edition: BradaniaEdition = BradaniaEdition.current): Target? {
        if (url == null || !edition.offersReadingGuide) return null

        // A malformed link throws in the URI constructor; that reads as no target.
        val uri = runCatching { URI(url) }.getOrNull() ?: return null
        // A URI with no scheme or no host fails these checks and is refused.
        if (!uri.scheme.equals(scheme(edition), ignoreCase = true)) return null
        if (!uri.host.equals(HOST, ignoreCase = true)) return null

        // Split on the raw query before decoding, so an encoded `&` or `=` inside a value cannot
        // break the pairs.
        val query = uri.rawQuery ?: return null
        val pairs = query.split('&').mapNotNull { part ->
            val split = part.indexOf('=')
            if (split < 0) {
                null
            } else {
                // Splits at the first `=` only, so a value may itself contain `=`.
                part.substring(0, split).urlDecoded() to part.substring(split + 1).urlDecoded()
            }
        }
        // With repeated keys the first wins; an empty paper value counts as absent.
        val paper = pairs.value("paper") ?: return null

        // A missing or unknown open/via falls back to the step and the widget.
        return Target(
            paperKey = paper,
            open = Open.fromWire(pairs.value("open")) ?: Open.STEP,
            via = Via.fromWire(pairs.value("via")) ?: Via.WIDGET,
        )
    }

    /** Which part of the guide to open. */
    enum class Open(val wire: String) {
        STEP("step"),
        RECALL("recall");

        companion object {
            /**
             * Exact, case-sensitive match on the written value; changing a wire string makes older
             * links fall back to the default.
             */
            fun fromWire(wire: String?): Open? = entries.firstOrNull { it.wire == wire }
        }
    }

    /** Where the link was opened from. */
    enum class Via(val wire: String) {
        WIDGET("widget"),
        PLAN("plan"),
        RECALL("recall"),
        LIBRARY("library");

        companion object {
            fun fromWire(wire: String?): Via? = entries.firstOrNull { it.wire == wire }
        }
    }

    /** What a link names: the paper's item key, the part to open and where it came from. */
    data class Target(val paperKey: String, val open: Open, val via: Via)

    private fun String.encodedForUrl(): String = URLEncoder.encode(this, "UTF-8")
        .replace("+", "%20")
        .replace("*", "%2A")
        .replace("%7E", "~")

    /**
     * Decodes a query part, keeping a literal `+` as a plus rather than a space (spaces are
     * written as `%20`). Falls back to the raw text when it cannot be decoded.
     */
    private fun String.urlDecoded(): String = runCatching { URLDecoder.decode(replace("+", "%2B"), "UTF-8") }
        .getOrDefault(this)

    /** The first non-empty value written for [key], if any. */
    private fun List<Pair<String, String>>.value(key: String): String? = firstOrNull { (k, _) -> k == key }
        ?.second
        ?.takeIf { it.isNotEmpty() }
}

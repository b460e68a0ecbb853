/*
 * Splits acknowledgment text containing [label](key) links into ordered runs of plain and linked
 * text, resolving each key to a locale-specific URL.
 */
package com.bradania.zotero.onboarding

import com.bradania.zotero.ui.SupportLinks

import java.util.Locale

/**
 * Group one captures the label, and group two captures the alphabetic key.
 */
private val LINK = Regex("""\[([^\]]+)]\(([A-Za-z]+)\)""")

internal fun legalAckRuns(source: String, locale: Locale): List<LegalRun> {
    val runs = mutableListOf<LegalRun>()
    var cursor = 0
    LINK.findAll(source).forEach { match ->
        if (match.range.first > cursor) runs += LegalRun(source.substring(cursor, match.range.first))
        val (label, key) = match.destructured
        // A key other than privacy or terms yields a run with a null url.
        runs += LegalRun(label, legalLinkUrl(key, locale))
        cursor = match.range.last + 1
    }
    if (cursor < source.length) runs += LegalRun(source.substring(cursor))
    return runs
}

internal fun legalLinkUrl(key: String, locale: Locale): String? =
    when (key) {
        "privacy" -> SupportLinks.privacyUrl(locale)
        "terms" -> SupportLinks.termsUrl(locale)
        else -> null
    }

package com.bradania.zotero.course

import java.util.Locale

/** Paper IDs and supported locales catalogue for delivered courses. */
object CourseCatalog {

    const val FALLBACK_LOCALE: String = "en"

    /** Demo paper IDs. */
    val ids: List<String> = listOf(
        // CS
        "cs-chatgpt-jokes",
        // Mathematics
        "math-fair-coins",
        // Chemistry
        "chem-cold-brew",
        // Engineering
        "eng-escooter-lca",
        // Biology
        "bio-cats-names",
        // Medicine
        "med-pokemon-go-steps",
        // Psychology
        "psy-video-notes-phone",
        // Economics
        "econ-hybrid-working",
        // Sociology
        "soc-share-intent-twitter",
        // Humanities
        "hum-bouba-kiki",
        // Japanese
        "ja-yamamomo-seed-dispersal"
    )

    /** Supported lesson locales. */
    val locales: List<String> = listOf(
        "ar", "da", "de", "en", "es", "fr", "hi", "id", "it", "ja", "ko",
        "nb", "nl", "pl", "pt-BR", "pt-PT", "ru", "sv", "tr", "zh-Hans", "zh-Hant"
    )

    /** Build a deduped [requested locale, en] candidate list for fallback lookup. */
    fun localeCandidates(code: String): List<String> {
        val trimmed = code.trim()
        val out = ArrayList<String>(2)
        if (trimmed.isNotEmpty()) out.add(trimmed)
        // Skipped when the request is already "en", so "en" never repeats, and a blank request
        // yields just ["en"]. The check is case-sensitive.
        if (FALLBACK_LOCALE !in out) out.add(FALLBACK_LOCALE)
        return out
    }

    /**
     * For example "pt-BR" gives "lesson.pt-BR.json".
     */
    fun lessonFileName(locale: String): String = "lesson.$locale.json"

    /** Map a Java/Kotlin [Locale] onto the closest supported lesson locale. */
    fun lessonLocale(locale: Locale): String {
        val lang = locale.language.lowercase()
        val country = locale.country.uppercase()
        val script = locale.script

        // A bare language code never equals "pt-BR" or "zh-Hans", so regional entries in locales
        // are reached only through these branches.
        return when (lang) {
            "nb", "nn", "no" -> "nb"
            "id", "in" -> "id"
            "zh" -> when {
                // Script is checked before country, so Hant with country CN still maps to zh-Hant.
                script.equals("Hant", ignoreCase = true) -> "zh-Hant"
                script.equals("Hans", ignoreCase = true) -> "zh-Hans"
                country in setOf("TW", "HK", "MO") -> "zh-Hant"
                else -> "zh-Hans"
            }
            "pt" -> if (country == "PT") "pt-PT" else "pt-BR"
            else -> if (lang in locales) lang else "en"
        }
    }
}

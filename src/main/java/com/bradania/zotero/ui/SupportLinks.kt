package com.bradania.zotero.ui

import java.util.Locale

// Public-facing support and legal links.
internal object SupportLinks {
    const val SUPPORT_URL = "https://site.example/legal/support.html"

    const val TRANSLATION_MODEL_LICENSE_URL = "https://downloads.example/models/translation/LICENSE"

    // Support contact address.
    const val CONTACT_EMAIL = "contact@site.example"

    // Languages that have a localized privacy page.
    private val PRIVACY_CODES = setOf(
        "ar", "da", "de", "en", "es", "fr", "hi", "id", "it", "ja", "ko", "nb", "nl",
        "pl", "pt-BR", "ru", "sv", "tr", "zh-Hans", "zh-Hant",
    )

    private const val SITE_BASE = "https://site.example/legal"

    // Default (English) legal pages.
    const val TERMS_URL = "$SITE_BASE/terms.html"
    const val PRIVACY_URL = "$SITE_BASE/privacy.html"
    const val REFUND_URL = "$SITE_BASE/refund.html"
    const val TOKUSHOHO_URL = "$SITE_BASE/tokushoho-en.html"

    fun privacyUrl(locale: Locale): String {
        val code = pageCode(locale)
        // For example, de-AT gives the privacy-de page, while fi has no code and gets the English
        // page.
        return if (code != null) "$SITE_BASE/privacy-$code.html" else PRIVACY_URL
    }

    /**
     * Only Japanese has its own terms page. Readers of pt-BR or de get English.
     */
    fun termsUrl(locale: Locale): String = if (pageCode(locale) == "ja") "$SITE_BASE/terms-ja.html" else TERMS_URL

    fun refundUrl(locale: Locale): String = if (pageCode(locale) == "ja") "$SITE_BASE/refund-ja.html" else REFUND_URL

    // Japanese readers get the Japanese page, everyone else the English one.
    fun tokushohoUrl(locale: Locale): String = if (pageCode(locale) == "ja") "$SITE_BASE/tokushoho-ja.html" else TOKUSHOHO_URL

    // Same lookups from a BCP 47 language tag.
    fun privacyUrl(language: String): String = privacyUrl(Locale.forLanguageTag(language))

    /**
     * An empty tag yields an empty language with no page code, so it resolves to the English
     * pages.
     */
    fun termsUrl(language: String): String = termsUrl(Locale.forLanguageTag(language))

    fun refundUrl(language: String): String = refundUrl(Locale.forLanguageTag(language))

    fun tokushohoUrl(language: String): String = tokushohoUrl(Locale.forLanguageTag(language))

    // Maps a locale to the code of a localized legal page, or null when there is none:
    // in -> id, nn/no -> nb, pt -> pt-BR, zh -> zh-Hant by script or region, else zh-Hans.
    internal fun pageCode(locale: Locale): String? {
        // ROOT keeps lowercasing independent of the default locale. Some JDKs report Indonesian as
        // "in", hence the mapping below.
        var code = locale.language.lowercase(Locale.ROOT)
        code = when (code) {
            "in" -> "id"
            "nb", "nn", "no" -> "nb"
            "pt" -> "pt-BR"
            "zh" -> when {
                // An explicit script outranks the region, so zh-Hant-CN gives zh-Hant. Without a
                // script, TW, HK and MO select Traditional.
                locale.script.equals("Hant", ignoreCase = true) -> "zh-Hant"
                locale.script.equals("Hans", ignoreCase = true) -> "zh-Hans"
                else -> if (locale.country.uppercase(Locale.ROOT) in setOf("TW", "HK", "MO")) "zh-Hant" else "zh-Hans"
            }
            else -> code
        }
        // Every lookup passes through this filter, so the "ja" special cases depend on "ja"
        // staying in PRIVACY_CODES.
        return code.takeIf { it in PRIVACY_CODES }
    }
}

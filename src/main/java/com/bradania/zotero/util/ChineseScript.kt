package com.bradania.zotero.util

import java.util.Locale

/** Simplified or traditional Chinese script. */
enum class ChineseScript {
    HANS,
    HANT;

    companion object {
        /** Script subtags win outright; otherwise the region decides: Taiwan, Hong Kong
         * and Macao read traditional, the mainland and the rest simplified. */
        private val TRADITIONAL_REGIONS = setOf("TW", "HK", "MO")

        /** Null for any non-Chinese language. */
        fun of(locale: Locale): ChineseScript? {
            // The language is compared case-insensitively, so "ZH" also counts as Chinese.
            if (locale.language.lowercase(Locale.ROOT) != "zh") return null
            return when {
                // The script subtag is checked before the region, so zh-Hans-TW yields HANS.
                locale.script.equals("Hant", ignoreCase = true) -> HANT
                locale.script.equals("Hans", ignoreCase = true) -> HANS
                locale.country.uppercase(Locale.ROOT) in TRADITIONAL_REGIONS -> HANT
                else -> HANS
            }
        }
    }
}

package com.bradania.zotero.translation

import java.io.InputStreamReader
import java.util.Locale
import org.json.JSONObject

/**
 * The catalogue of languages an item can be translated into, read from `target-languages-v1.json`.
 * A language without an ML Kit model has no [mlKit] tag.
 */
data class TranslationTargetLanguage(
    /** BCP-47 code this target models. */
    val code: String,
    /** Canonical English name. */
    val english: String,
    /** Display-script tag (ISO 15924). */
    val script: Script,
    /** Length bounds relative to the source, or null when the catalogue gives none. */
    val lengthBounds: ClosedFloatingPointRange<Double>?,
    val lengthBoundsAreCalibrated: Boolean,
    val register: Register?,
    /** Whether the target writes numbers with a decimal comma. */
    val decimalComma: Boolean,
    val myriadUnits: Myriad?,
    val forbiddenHanzi: ForbiddenHanzi?,
    val theoremLabels: List<String>,
    /** Regions (uppercase ISO 3166 codes) that select this target. */
    val regions: Set<String>,
    val mlKit: String?,
) {
    fun displayName(): String {
        val locale = Locale.forLanguageTag(code)
        // Falls back to the English name when the runtime has no name for the tag. Some languages
        // give lowercase names, so "français" becomes "Français".
        val name = locale.getDisplayName(locale).ifBlank { english }
        return name.replaceFirstChar { it.titlecase(locale) }
    }

    enum class Script(val key: String) {
        JPAN("jpan"), HANS("hans"), HANT("hant"), HANG("hang"),
        LATN("latn"), CYRL("cyrl"), ARAB("arab"), DEVA("deva"), THAI("thai"),
        ;

        companion object {
            /**
             * An unknown key throws NoSuchElementException, which makes the whole catalogue fail
             * to load. Register and ForbiddenHanzi yield null instead.
             */
            fun of(key: String): Script = entries.first { it.key == key }
        }
    }

    enum class Register(val key: String) {
        JA("ja"),
        KO("ko"),
        PT_PT("pt-PT"),
        ;

        companion object {
            /**
             * A missing register is read as "", which matches no entry and gives null.
             */
            fun of(key: String): Register? = entries.find { it.key == key }
        }
    }

    /** The myriad unit word and the word for its square. */
    data class Myriad(val myriad: String, val squared: String)

    enum class ForbiddenHanzi(val key: String) {
        CHINESE_ONLY("chinese-only"),
        TRADITIONAL_ONLY("traditional-only"),
        SIMPLIFIED_ONLY("simplified-only"),
        ;

        companion object {
            fun of(key: String?): ForbiddenHanzi? = entries.find { it.key == key }
        }
    }

    companion object {
        private const val RESOURCE = "/translation/target-languages-v1.json"

        /** Code of the source language. */
        const val SOURCE_LANGUAGE = "en"

        /** Canonical English name of the source language. */
        const val SOURCE_LANGUAGE_ENGLISH = "English"

        /** Regions whose Chinese defaults to the Traditional (Hant) script. */
        val TRADITIONAL_CHINESE_REGIONS = setOf("TW", "HK", "MO")

        /** The full catalogue, in resource order. */
        val all: List<TranslationTargetLanguage> by lazy {
            // A missing resource throws here, inside lazy, so every access to `all` retries and
            // throws again.
            val root = TranslationTargetLanguage::class.java.getResourceAsStream(RESOURCE)
                ?.let { InputStreamReader(it, Charsets.UTF_8) }
                ?.use { it.readText() }
                ?.let { JSONObject(it) }
                ?: throw IllegalArgumentException("target-languages-v1.json is missing from resources")
            val array = root.getJSONArray("languages")
            (0 until array.length()).map { index ->
                val obj = array.getJSONObject(index)
                val bounds = obj.optJSONArray("lengthBounds")
                TranslationTargetLanguage(
                    code = obj.getString("code"),
                    english = obj.getString("english"),
                    script = Script.of(obj.getString("script")),
                    lengthBounds = bounds?.let { it.getDouble(0)..it.getDouble(1) },
                    lengthBoundsAreCalibrated = obj.getString("lengthBoundsState") == "calibrated",
                    register = Register.of(obj.optString("register", "")),
                    decimalComma = obj.getBoolean("decimalComma"),
                    myriadUnits = obj.optJSONArray("myriadUnits")?.let { Myriad(it.getString(0), it.getString(1)) },
                    forbiddenHanzi = ForbiddenHanzi.of(obj.optString("forbiddenHanzi", null)),
                    theoremLabels = obj.optJSONArray("theoremLabels")
                        ?.let { arr -> (0 until arr.length()).map { arr.getString(it) } }
                        .orEmpty(),
                    regions = obj.optJSONArray("regions")
                        ?.let { arr -> (0 until arr.length()).map { arr.getString(it) }.toSet() }
                        .orEmpty(),
                    mlKit = if (obj.has("mlKit")) obj.getString("mlKit") else null,
                )
            }
        }

        /** The Japanese entry. */
        val JAPANESE: TranslationTargetLanguage by lazy {
            // Throws IllegalArgumentException if the catalogue has no "ja" entry.
            requireNotNull(named("ja"))
        }

        /**
         * An exact, case-sensitive match, and the first entry wins.
         */
        fun named(code: String): TranslationTargetLanguage? = all.find { it.code == code }

        /** The entry targeting a given language by its canonical English name, ignoring case, if any. */
        fun namedByEnglish(english: String): TranslationTargetLanguage? {
            return all.firstOrNull { it.english.equals(english, ignoreCase = true) }
        }

        /**
         * The target matching the user's preferred-language list: the most-preferred identifier
         * whose language has a target decides. Among several targets for that language, one
         * listing the identifier's region wins, then one whose code has that region, then one
         * with the identifier's script (zh-TW, zh-HK and zh-MO imply Hant), else the first.
         */
        fun preferred(identifiers: List<String>): TranslationTargetLanguage? {
            for (identifier in identifiers) {
                // Locale.forLanguageTag rejects "_", so POSIX-style identifiers like "zh_TW" are
                // turned into BCP-47 tags first.
                val tag = Locale.forLanguageTag(identifier.replace('_', '-'))
                val languageCode = tag.language
                // Identifiers that fail to parse give an empty language and are skipped.
                if (languageCode.isEmpty()) continue
                val variants = all.filter {
                    Locale.forLanguageTag(it.code).language == languageCode
                }
                val byLanguage = variants.firstOrNull() ?: continue
                // With a single variant, region and script are ignored.
                if (variants.size == 1) return byLanguage
                // Uppercased with Locale.ROOT so the comparison does not depend on the device
                // locale's casing rules.
                val region = tag.country.uppercase(Locale.ROOT)
                if (region.isNotEmpty()) {
                    variants.firstOrNull { it.regions.contains(region) }?.let { return it }
                    variants.firstOrNull {
                        Locale.forLanguageTag(it.code).country.uppercase(Locale.ROOT) == region
                    }?.let { return it }
                }
                // With no script subtag, Chinese for TW, HK or MO means Hant, so "zh-TW" picks a
                // Hant entry. This only runs when neither region check above matched.
                val script = tag.script.ifEmpty {
                    if (languageCode == "zh" && TRADITIONAL_CHINESE_REGIONS.contains(region)) "Hant" else ""
                }
                if (script.isNotEmpty()) {
                    variants.firstOrNull { Locale.forLanguageTag(it.code).script == script }
                        ?.let { return it }
                }
                // The first identifier whose language has any target ends the search, even if its
                // region and script match nothing. Later identifiers are never consulted.
                return byLanguage
            }
            return null
        }
    }
}

package com.bradania.zotero.ai

import org.json.JSONArray
import org.json.JSONObject

/**
 * The mainland-China rules pack fetched from the backend: the models offered
 * to mainland users, the terms withheld from prompts, and the details shown
 * alongside them.
 *
 * `maxAgeDays` decides when the client stops trusting the last config it
 * received.
 */
data class MainlandAIConfig(
    val enabled: Boolean,
    val models: List<Model>,
    /** A prompt-side denylist, compared case- and width-folded. */
    val blockedTerms: List<String> = emptyList(),
    val onlineNumber: String? = null,
    val termsUrl: String? = null,
    val reportUrl: String? = null,
    val maxAgeDays: Int = 30
) {
    data class Model(
        val provider: String,
        val service: String,
        val filing: String,
        /** Always HTTPS; [decode] drops entries with any other scheme. */
        val baseUrl: String,
        val dialect: OwnKeyProvider.Dialect,
        val models: List<String>
    )

    companion object {
        const val DEFAULT_MAX_AGE_DAYS = 30

        /** Returns null unless [value] is a JSON object. Model entries that are
         *  incomplete, not HTTPS, or list no models are skipped individually. */
        fun decode(value: Any?): MainlandAIConfig? {
            // Anything but a JSON object, null included, yields null rather than an empty config.
            val o = value as? JSONObject ?: return null
            // A missing models array decodes as an empty list, which MainlandAIRules.config then
            // refuses to act on.
            val models = o.optJSONArray("models")

            // A missing or non-boolean enabled reads as false. maxAgeDays is truncated and floored
            // at 1, so 0 or -5 becomes 1 and 7.9 becomes 7.
            return MainlandAIConfig(
                enabled = o.opt("enabled") as? Boolean ?: false,
                models = (0 until (models?.length() ?: 0)).mapNotNull { decodeModel(models?.optJSONObject(it)) },
                blockedTerms = o.optJSONArray("blockedTerms")
                    ?.let { a -> (0 until a.length()).mapNotNull { a.opt(it).cleanText() } }
                    .orEmpty(),
                onlineNumber = o.txt("onlineNumber"),
                termsUrl = o.txt("termsURL"),
                reportUrl = o.txt("reportURL"),
                maxAgeDays = (o.opt("maxAgeDays") as? Number)?.toInt()?.coerceAtLeast(1) ?: DEFAULT_MAX_AGE_DAYS
            )
        }

        private fun decodeModel(o: JSONObject?): Model? {
            if (o == null) return null
            // A base URL the normalizer rejects drops the whole entry, and the HTTPS check applies
            // to the normalized form.
            val baseUrl = o.txt("baseURL")
                ?.let { u -> OwnKeyProvider.normalizedBaseUrl(u) ?: return null }
                ?.takeIf { it.startsWith("https://") } ?: return null
            val dialect = OwnKeyProvider.Dialect.of(o.opt("dialect") as? String) ?: return null
            val models = o.optJSONArray("models") ?: return null
            return Model(
                provider = o.txt("provider") ?: return null,
                service = o.txt("service") ?: return null,
                filing = o.txt("filing") ?: return null,
                baseUrl = baseUrl,
                dialect = dialect,
                models = (0 until models.length()).mapNotNull { models.opt(it).cleanText() }.ifEmpty { return null }
            )
        }

        /**
         * Non-strings and blank strings become null, so they drop out of lists and count as absent
         * fields.
         */
        private fun Any?.cleanText(): String? = (this as? String)?.trim()?.takeIf { it.isNotEmpty() }
        private fun JSONObject.txt(name: String) = opt(name).cleanText()
    }
}

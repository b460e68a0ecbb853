package com.bradania.zotero.ai

import java.net.URI
import java.text.Normalizer
import java.util.Locale

/**
 * Pure, Android-free decisions behind the mainland AI option.
 */
object MainlandAIRules {

    /**
     * Mainland when the override is set or any of [regions] is CN
     * (trimmed, case-insensitive).
     */
    fun isMainland(regions: Collection<String?>, override: Boolean = false): Boolean {
        if (override) return true
        if (regions.isEmpty()) return false
        // Null entries are ignored; " cn " and "Cn" both match.
        return regions.any { it?.trim()?.uppercase(Locale.ROOT) == "CN" }
    }

    /**
     * Whether to act on a config: present, enabled, with models, and not stale.
     * A config we cannot date, or dated in the future, is treated as stale.
     */
    fun config(
        config: MainlandAIConfig?,
        receivedAtMillis: Long?,
        nowMillis: Long = System.currentTimeMillis()
    ): MainlandAIConfig? {
        if (config == null || !config.enabled || config.models.isEmpty()) return null
        val received = receivedAtMillis ?: return null
        // A non-positive timestamp counts as undated, and a clock behind the receipt time counts
        // as future-dated.
        if (received <= 0 || nowMillis < received) return null
        // Long arithmetic is needed: 30 days is 2,592,000,000 ms, beyond Int range. The limit
        // below is inclusive.
        val maxAge = config.maxAgeDays * 24L * 60 * 60 * 1000
        return config.takeIf { nowMillis - received <= maxAge }
    }

    /** The rules pack expressed as ordinary [OwnKeyProvider]s.
     *  The `cn:` prefix keeps their ids apart from the public list. */
    fun providers(config: MainlandAIConfig): List<OwnKeyProvider> = config.models.map { m ->
        OwnKeyProvider(
            id = "cn:${OwnKeyEndpoint.hostOf(m.baseUrl)}${m.baseUrl.pathOf()}",
            name = m.provider,
            dialect = m.dialect,
            baseUrl = m.baseUrl,
            suggestedModels = m.models,
            keyPage = null,
            filedService = m.service,
            filingNumber = m.filing
        )
    }

    /**
     * Whether a specific endpoint may be used as the mainland channel. Checked
     * against the rules pack by base URL, dialect and model, not by host.
     */
    fun permits(endpoint: OwnKeyEndpoint, mainland: Boolean, config: MainlandAIConfig?): Boolean {
        if (!mainland) return true
        // For mainland users, no usable config means no endpoint is permitted.
        val cfg = config ?: return false
        return cfg.models.any {
            // Base URLs must match as exact strings.
            it.baseUrl == endpoint.baseUrl && it.dialect == endpoint.dialect && it.models.contains(endpoint.model)
        }
    }

    /**
     * Whether [text] — the prompt about to be sent — is withheld. Compared
     * case- and width-folded.
     */
    fun withholds(text: String, config: MainlandAIConfig?): Boolean {
        val terms = config?.blockedTerms.orEmpty()
        if (terms.isEmpty()) return false
        val folded = fold(text)
        // Substring match on folded text, so a term inside a longer word also withholds.
        return terms.any { fold(it).let(folded::contains) }
    }

    /**
     * NFKC maps full-width forms to ASCII, so "ＡＢＣ" folds to "abc".
     */
    private fun fold(text: String): String =
        Normalizer.normalize(text, Normalizer.Form.NFKC).lowercase(Locale.ROOT)

    /**
     * An unparseable URL gives an empty path, leaving the id as cn: plus the host.
     */
    private fun String.pathOf(): String = runCatching { URI(this).rawPath.orEmpty() }.getOrDefault("")
}

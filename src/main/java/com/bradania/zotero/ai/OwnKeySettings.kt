/*
 * Holds the user's own-key AI settings on top of an OwnKeyPrefs store and an OwnKeySecrets store,
 * and derives from them whether external execution may run. Every setter writes through and bumps
 * revision, and getters read it through follow(), so readers that track the counter see each
 * change. The endpoint chain runs through provider and model choice, key lookup, a Mainland rule
 * check and then per-locality consent; readyEndpoint and activeEngine answer from that chain.
 * Mainland mode comes from the injected signal or a stored override, and it narrows providers to
 * those the rules allow.
 */
package com.bradania.zotero.ai

import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import com.bradania.zotero.observability.Analytics
import com.bradania.zotero.ui.singletonIntStateOf

class OwnKeySettings(
    private val prefs: OwnKeyPrefs,
    private val secrets: OwnKeySecrets,
    private val mainlandSignal: () -> Boolean = { false },
    private val rules: () -> MainlandAIConfig? = { null },
) {
    var revision by singletonIntStateOf(0)
        private set

    private fun changed() { revision += 1 }

    // Reads revision only for its side effect, tying the caller to the counter without using the
    // value.
    private fun follow() { @Suppress("UNUSED_EXPRESSION") revision }

    val isMainland: Boolean get() = mainlandSignal() || prefs.bool(OVERRIDE_KEY)

    fun mainlandConfig(): MainlandAIConfig? = if (isMainland) rules() else null

    var preferredEngine: AIEngine
        get() { follow(); return AIEngine.of(prefs.string(ENGINE_KEY)) }
        set(choice) {
            // Analytics fires only on an actual change, though the write and the revision bump
            // happen every time.
            val previous = AIEngine.of(prefs.string(ENGINE_KEY))
            prefs.setString(ENGINE_KEY, choice.wire)
            changed()
            if (choice != previous) {
                Analytics.settingChanged(Analytics.Setting.AI_ENGINE, choice.analyticsWire)
            }
        }

    // Outside Mainland this is always true; inside Mainland, it is true only when rules exist.
    val isOffered: Boolean
        get() { follow(); return !isMainland || rules() != null }

    /** Presets outside Mainland AI; only rule-supported providers inside it. */
    fun providers(): List<OwnKeyProvider> =
        if (isMainland) {
            // In Mainland mode without rules, no provider is offered.
            rules()?.let(MainlandAIRules::providers) ?: emptyList()
        } else {
            OwnKeyProvider.PRESETS
        }

    /** Stores null for an empty id. */
    var providerId: String?
        get() { follow(); return prefs.string(PROVIDER_KEY) }
        set(value) {
            prefs.setString(PROVIDER_KEY, value?.takeIf { it.isNotEmpty() })
            changed()
        }

    /** The selected provider, if it is among [providers]. */
    fun provider(): OwnKeyProvider? =
        providerId?.let { id -> providers().firstOrNull { it.id == id } }

    fun model(provider: OwnKeyProvider): String {
        follow()
        // Worked case: a stored "a" with retiredModels mapping "a" to "b" writes "b" back to
        // prefs. It returns "b" if the provider has no filingNumber or lists "b" as suggested;
        // otherwise it returns the first suggested model, or empty text when there is none.
        var stored = prefs.string(modelKey(provider.id))?.takeIf { it.isNotEmpty() }
        val retired = stored?.let { provider.retiredModels[it] }
        if (retired != null) prefs.setString(modelKey(provider.id), retired)
        stored = retired ?: stored
        if (stored != null && (provider.filingNumber == null || stored in provider.suggestedModels)) {
            return stored
        }
        return provider.suggestedModels.firstOrNull().orEmpty()
    }

    fun setModel(model: String, provider: OwnKeyProvider) {
        prefs.setString(modelKey(provider.id), model.trim())
        changed()
    }

    /** Text as typed for a custom base URL. */
    fun typedUrl(provider: OwnKeyProvider): String {
        follow()
        return prefs.string(typedUrlKey(provider.id)) ?: ""
    }

    fun setTypedUrl(value: String, provider: OwnKeyProvider) {
        prefs.setString(typedUrlKey(provider.id), value)
        changed()
    }

    /** Effective root: fixed preset value or current normalized custom input. */
    fun baseUrl(provider: OwnKeyProvider): String? = provider.baseUrl ?: OwnKeyProvider.normalizedBaseUrl(typedUrl(provider))

    /** The stored key for the provider, or null when none or empty. */
    fun key(provider: OwnKeyProvider): String? = secrets.read(provider.id)?.takeIf { it.isNotEmpty() }

    /** null or empty removes the key. */
    fun setKey(key: String?, provider: OwnKeyProvider) {
        // The key is trimmed before storing; whitespace-only input becomes empty, which both shown
        // OwnKeySecrets implementations treat as removal.
        secrets.write(provider.id, key?.trim())
        changed()
    }

    /** The endpoint the settings describe, or null when incomplete or not permitted. */
    fun configuredEndpoint(): OwnKeyEndpoint? {
        follow()
        // Checks stop at the first missing piece, in this order: offer, provider, root, model,
        // then the key when needsKey is set.
        if (!isOffered) return null
        val provider = this.provider() ?: return null
        val root = baseUrl(provider) ?: return null
        val pick = model(provider)
        if (pick.isEmpty()) return null
        val k = key(provider)
        if (provider.needsKey && k == null) return null
        // The key is passed along only when takesKey is set; a provider may take a key without
        // needing one.
        val endpoint = endpoint(provider, root, pick, if (provider.takesKey) k else null)
        val mainland = isMainland
        return if (MainlandAIRules.permits(endpoint, mainland, if (mainland) rules() else null))
            endpoint else null
    }

    fun hasConsent(endpoint: OwnKeyEndpoint): Boolean {
        follow()
        // Consent is stored per localityId, so endpoints with the same localityId share consent.
        if (!prefs.bool(consentKey(endpoint.localityId))) return false
        return acceptsCurrentTerms()
    }

    /** In Mainland mode, consent holds only for the terms last accepted. */
    fun acceptsCurrentTerms(): Boolean {
        follow()
        // Compares the stored terms URL with the current one, using the same fallback that
        // acceptTerms and recordConsent write, so new terms void earlier consent.
        return !isMainland || prefs.string(MAINLAND_TERMS_KEY) == (rules()?.termsUrl ?: "")
    }

    fun acceptTerms() {
        if (!isMainland) return
        prefs.setString(MAINLAND_TERMS_KEY, rules()?.termsUrl ?: "")
        changed()
    }

    fun recordConsent(endpoint: OwnKeyEndpoint) {
        prefs.setBool(consentKey(endpoint.localityId), true)
        // Recording consent in Mainland mode also accepts the current terms, so hasConsent holds
        // at once.
        if (isMainland) prefs.setString(MAINLAND_TERMS_KEY, rules()?.termsUrl ?: "")
        changed()
    }

    fun revokeConsent(endpoint: OwnKeyEndpoint) {
        prefs.setBool(consentKey(endpoint.localityId), false)
        changed()
    }

    /** Consent and Mainland eligibility gate external execution. */
    fun readyEndpoint(): OwnKeyEndpoint? {
        if (preferredEngine != AIEngine.OWN_KEY) return null
        val endpoint = configuredEndpoint() ?: return null
        return if (hasConsent(endpoint)) endpoint else null
    }

    /** Own key when ready, otherwise this device. */
    fun activeEngine(): AIEngine =
        if (readyEndpoint() != null) AIEngine.OWN_KEY else AIEngine.THIS_DEVICE

    /** Attribution for an actual own-key transmission. */
    fun providerInUse(): OwnKeyProvider? {
        if (preferredEngine != AIEngine.OWN_KEY || !isOffered) return null
        val provider = this.provider() ?: return null
        val root = baseUrl(provider) ?: return null
        // Unlike configuredEndpoint, this skips the key and rule checks and passes no key into the
        // endpoint used for the consent lookup.
        val endpoint = endpoint(provider, root, model(provider), null)
        return if (hasConsent(endpoint)) provider else null
    }

    private fun endpoint(provider: OwnKeyProvider, root: String, model: String, key: String?) =
        OwnKeyEndpoint(provider.dialect, root, model, key, provider.name)

    fun isApproved(paper: String, host: String): Boolean =
        approvalId(paper, host) in approvals()

    fun approve(paper: String, host: String) {
        val id = approvalId(paper, host)
        // Re-approving moves an id to the end; beyond 500 entries the oldest drop off, so
        // approving a new pair when 500 are stored evicts the first.
        val next = (approvals().filterNot { it == id } + id).takeLast(APPROVAL_MEMORY)
        prefs.setString(APPROVED_PAPERS_KEY, next.joinToString("\n"))
        changed()
    }

    private fun approvals(): List<String> =
        prefs.string(APPROVED_PAPERS_KEY)?.split('\n')?.filter { it.isNotEmpty() } ?: emptyList()

    // The host comes first, joined by a bar, so the same paper on two hosts needs two approvals.
    private fun approvalId(paper: String, host: String): String = "$host|$paper"

    companion object {
        const val ENGINE_KEY = "bradania.ai.engine"
        const val PROVIDER_KEY = "bradania.ai.ownKey.provider"
        const val OVERRIDE_KEY = "bradania.aiMainland"
        const val APPROVED_PAPERS_KEY = "bradania.ai.ownKey.approvedPapers"
        const val MAINLAND_TERMS_KEY = "bradania.ai.ownKey.mainlandTermsAccepted"
        const val APPROVAL_MEMORY = 500
        fun modelKey(providerId: String) = "bradania.ai.ownKey.model.$providerId"
        fun typedUrlKey(providerId: String) = "bradania.ai.ownKey.url.$providerId"
        fun consentKey(locality: String) = "bradania.inference.consent.$locality"
    }
}

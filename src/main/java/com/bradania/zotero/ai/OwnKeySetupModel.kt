package com.bradania.zotero.ai

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import com.bradania.zotero.observability.Analytics
import com.bradania.zotero.observability.DiagnosticLog
import com.bradania.zotero.translation.TranslationPrompt
import com.bradania.zotero.translation.TranslationTarget
import java.util.Locale
import java.util.concurrent.CancellationException
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * What the own-key setup screen shows, and everything it decides, held in one place.
 *
 * @param clipboard reads the clipboard.
 * @param regions the signals the recommendation is founded on. Defaults to the live environment.
 */
class OwnKeySetupModel(
    private val settings: OwnKeySettings,
    private val scope: CoroutineScope,
    private val clipboard: () -> String? = { null },
    regions: Collection<String> = listOf(Locale.getDefault().country),
    language: Locale = Locale.getDefault(),
    private val report: (Analytics.OwnKeySetupStep, String?, OwnKeyMessage?) -> Unit = { step, service, code ->
        Analytics.ownKeySetup(step, service, code)
    },
    private val io: CoroutineContext = Dispatchers.IO,
    private val client: () -> OwnKeyClient = { OwnKeyClient() },
) {
    /** The provider to set the user up with. Derived once, when the model is built. */
    val recommended: OwnKeyProvider = OwnKeyProvider.recommended(regions, language)

    /** The selected provider, by id. */
    var providerId by mutableStateOf(settings.providerId ?: "")
        private set

    /** The typed address, for providers that take one. */
    var urlDraft by mutableStateOf("")

    /** The key being typed. Blank means there is nothing to save — which is not a way to remove one. */
    var keyDraft by mutableStateOf("")

    /** The model the user has typed or chosen. */
    var modelDraft by mutableStateOf("")

    /** The screen remembers whether there *is* a key, never what it is. */
    var hasStoredKey by mutableStateOf(false)
        private set

    /** Models reported by the endpoint. */
    var fetchedModels by mutableStateOf<List<String>>(emptyList())
        private set

    var test by mutableStateOf<Test>(Test.Idle)
        private set

    /** What is waiting on the user's agreement. */
    var warning by mutableStateOf<Warning?>(null)
        private set

    var keyNotice by mutableStateOf<KeyNotice?>(null)
        private set

    /** A paste is in progress. */
    var pasting by mutableStateOf(false)
        private set

    /** Whether the details are shown. */
    var detailsOpen by mutableStateOf(false)

    /** The preferred engine as recorded in the settings. */
    val engine: AIEngine get() = settings.preferredEngine

    /** The quick setup steps for the selected provider. */
    val steps: List<QuickStep> get() = QuickStep.of(provider)

    init {
        // With the own-key engine already chosen but no provider, start on the recommended one.
        if (settings.preferredEngine == AIEngine.OWN_KEY && providerId.isEmpty()) {
            recommendedId?.let {
                settings.providerId = it
                providerId = it
            }
        }
        // Providers that take a typed address open with the details shown.
        detailsOpen = provider?.takesTypedUrl == true
        loadDrafts()
    }

    /**
     * Choosing the own-key engine puts up a warning for the user to agree to first; any other
     * engine is recorded directly.
     */
    fun chooseEngine(next: AIEngine) {
        // Only a switch into the own-key engine asks for agreement. Choosing it again while it is
        // already set changes nothing.
        if (next == AIEngine.OWN_KEY && settings.preferredEngine != AIEngine.OWN_KEY) {
            warning = Warning.Choosing
            report(Analytics.OwnKeySetupStep.STARTED, providerWord, null)
            return
        }
        if (next != settings.preferredEngine) settings.preferredEngine = next
    }

    /** Answers the warning that is waiting — the consent the user gives themselves. */
    fun agree() {
        when (val current = warning) {
            Warning.Choosing -> {
                // Terms are accepted before the engine is switched, so the engine is never own-key
                // without them.
                settings.acceptTerms()
                // Start on the recommended provider if none is selected yet.
                if (providerId.isEmpty()) recommendedId?.let { put(it) }
                settings.preferredEngine = AIEngine.OWN_KEY
                report(Analytics.OwnKeySetupStep.AGREED, providerWord, null)
            }
            is Warning.Using -> {
                settings.recordConsent(current.endpoint)
                report(Analytics.OwnKeySetupStep.IN_USE, providerWord, null)
            }
            // With nothing waiting, only the warning is cleared.
            null -> Unit
        }
        warning = null
    }

    fun dismissWarning() {
        warning = null
    }

    /** Switching is loading, not editing: one provider's values must never follow into another. */
    fun chooseProvider(id: String) {
        // Reselecting the current provider returns early, so its drafts are not reloaded and lost.
        if (id == providerId) return
        put(id)
        report(Analytics.OwnKeySetupStep.PROVIDER, providerWord, null)
    }

    private fun put(id: String) {
        // The drafts are saved to the old provider before the new one's are loaded.
        commitDrafts()
        providerId = id
        settings.providerId = id
        // Details are only opened on a switch, never closed.
        provider?.let { if (it.takesTypedUrl) detailsOpen = true }
        loadDrafts()
    }

    fun editUrl(value: String) {
        urlDraft = value
        // An earlier result no longer describes the edited values; a running test is left to
        // finish.
        if (test !is Test.Running) test = Test.Idle
    }

    fun editKey(value: String) {
        keyDraft = value
        if (test !is Test.Running) test = Test.Idle
    }

    fun editModel(value: String) {
        modelDraft = value
        if (test !is Test.Running) test = Test.Idle
    }

    /** Whether a typed address is there but cannot be turned into a base address. */
    val urlInvalid: Boolean
        get() = urlDraft.isNotEmpty() && OwnKeyProvider.normalizedBaseUrl(urlDraft) == null

    /** The selected provider, if it is among [providers]. */
    val provider: OwnKeyProvider?
        get() = providers.firstOrNull { it.id == providerId }

    /** The providers in picker order. */
    val providers: List<OwnKeyProvider>
        get() = OwnKeyProvider.pickerOrder(settings.providers(), recommended)

    /** The id of the first provider in picker order. */
    val recommendedId: String? get() = providers.firstOrNull()?.id

    /** How the selected provider is named in analytics. */
    private val providerWord get() = provider?.let { Analytics.AILaunchFacts.providerWord(it) }

    /** Saves the typed address, model and key for the selected provider. */
    fun commitDrafts() {
        val current = provider ?: return
        // The address is saved exactly as typed, even empty. The model is trimmed and saved only
        // when not blank, so blanking the model field never clears a saved model.
        if (current.takesTypedUrl && urlDraft != settings.typedUrl(current)) {
            settings.setTypedUrl(urlDraft, current)
        }
        val model = modelDraft.trim()
        if (model.isNotEmpty() && model != settings.model(current)) {
            settings.setModel(model, current)
        }
        val typed = keyDraft.trim()
        // A blank draft leaves the stored key alone; this is never a way to remove it.
        if (current.takesKey && typed.isNotEmpty()) {
            settings.setKey(typed, current)
            // Once saved, the key is cleared from screen state; only whether one is stored is
            // kept.
            keyDraft = ""
            hasStoredKey = settings.key(current) != null
            val service = Analytics.AILaunchFacts.providerWord(current)
            report(Analytics.OwnKeySetupStep.KEY, service, null)
            // A key is kept whatever it looks like, but one that does not look like one gets a notice.
            if (current.accepts(typed)) {
                keyNotice = null
            } else {
                keyNotice = KeyNotice.TypedWrongShape(current.name)
                report(Analytics.OwnKeySetupStep.FORMAT, service, null)
            }
        }
    }

    /** The provider's suggested models, followed by the fetched ones not already suggested. */
    val modelChoices: List<String>
        get() {
            val standard = provider?.suggestedModels ?: emptyList()
            // Example: suggested [a, b] and fetched [b, c] give [a, b, c].
            return standard + fetchedModels.filter { it !in standard }
        }

    val mainlandConfig: MainlandAIConfig? get() = settings.mainlandConfig()

    /** Whether the mainland rules apply. */
    val mainland: Boolean get() = settings.isMainland

    val configuredEndpoint: OwnKeyEndpoint? get() = settings.configuredEndpoint()

    val readyEndpoint: OwnKeyEndpoint? get() = settings.readyEndpoint()

    /** Whether anything typed here differs from what is saved. */
    val hasDrafts: Boolean
        get() {
            val current = provider ?: return false
            val model = modelDraft.trim()
            // A typed key counts as a draft whenever it is not blank, since the stored key is
            // never loaded to compare against.
            return (current.takesKey && keyDraft.isNotBlank()) ||
                (current.takesTypedUrl && urlDraft != settings.typedUrl(current)) ||
                (model.isNotEmpty() && model != settings.model(current))
        }

    /** Whether enough is filled in to test or use the endpoint. */
    val complete: Boolean
        get() {
            // A configured endpoint is enough, whatever is typed.
            if (configuredEndpoint != null) return true
            val current = provider ?: return false
            if (current.takesTypedUrl && OwnKeyProvider.normalizedBaseUrl(urlDraft) == null) return false
            if (modelDraft.isBlank() && settings.model(current).isEmpty()) return false
            // A key typed or already stored satisfies a provider that needs one.
            return !current.needsKey || keyDraft.isNotBlank() || hasStoredKey
        }

    val canTest: Boolean get() = test !is Test.Running && complete

    private fun loadDrafts() {
        // Fetched models and test results belong to the provider that was switched away from.
        fetchedModels = emptyList()
        test = Test.Idle
        // A notice says something about the key it is beside, never the one that was switched to.
        keyNotice = null
        // A key is only ever just typed in, so changing provider always clears it.
        keyDraft = ""
        val current = provider
        if (current == null) {
            urlDraft = ""
            modelDraft = ""
            hasStoredKey = false
            return
        }
        urlDraft = settings.typedUrl(current)
        modelDraft = settings.model(current)
        hasStoredKey = settings.key(current) != null
    }

    /** Picks a model off the list and saves it. */
    fun chooseModel(model: String) {
        editModel(model)
        commitDrafts()
    }

    /**
     * Saves the drafts and uses the configured endpoint, asking for agreement first when the
     * current terms have not been accepted.
     */
    fun use() {
        commitDrafts()
        val endpoint = settings.configuredEndpoint() ?: return
        // With the current terms accepted, consent is recorded now; otherwise agree() records it
        // once the Using warning is answered.
        if (settings.acceptsCurrentTerms()) {
            settings.recordConsent(endpoint)
            report(Analytics.OwnKeySetupStep.IN_USE, providerWord, null)
            return
        }
        warning = Warning.Using(endpoint)
    }

    fun stop(endpoint: OwnKeyEndpoint) {
        settings.revokeConsent(endpoint)
        // Stopping also falls back to the on-device engine.
        settings.preferredEngine = AIEngine.THIS_DEVICE
        report(Analytics.OwnKeySetupStep.STOPPED, providerWord, null)
    }

    fun testConnection() {
        if (test !is Test.Running) {
            // The test runs against what is on screen, so the drafts are saved first.
            commitDrafts()
            // Running is set only when there is an endpoint to test; otherwise nothing starts.
            if (settings.configuredEndpoint() != null) {
                test = Test.Running
                scope.launch { test() }
            }
        }
    }

    /** Sends a fixed sentence to the configured endpoint and records what came back. */
    suspend fun test() {
        commitDrafts()
        val endpoint = settings.configuredEndpoint() ?: return
        // The provider is captured before the request so a reply that arrives after a switch can
        // be recognised and dropped.
        val tested = providerId
        val service = providerWord
        test = Test.Running
        val common = try {
            val instructions = TranslationPrompt.instructions(TranslationTarget.current)
            Result.success(client().complete(endpoint, instructions, TEST_SENTENCE, TEST_MAX_TOKENS))
        } catch (e: CancellationException) {
            // Cancellation must not leave the test stuck at Running, which would block further
            // tests and pastes. The state goes back to Idle and the exception is rethrown so the
            // cancellation still propagates.
            test = Test.Idle
            throw e
        } catch (e: Exception) {
            Result.failure(e)
        }
        // The answer is dropped if another provider has been selected meanwhile.
        if (providerId != tested) return
        common.exceptionOrNull().let { error ->
            test = if (error == null) {
                // This cannot throw, because the error was null.
                val said = common.getOrThrow()
                if (MainlandAIRules.withholds(said, settings.mainlandConfig())) {
                    // A reply the mainland rules withhold counts as refused.
                    DiagnosticLog.record(
                        "ai-own-key",
                        "test withheld by the operator's terms · ${endpoint.host} · ${endpoint.model}",
                    )
                    report(Analytics.OwnKeySetupStep.FAILED, service, OwnKeyMessage.REFUSED)
                    Test.Failed(Problem.Key(OwnKeyMessage.REFUSED))
                } else {
                    report(Analytics.OwnKeySetupStep.VERIFIED, service, null)
                    // Only the first TEST_SHOWN_CHARACTERS (120) characters of the reply are kept.
                    Test.Succeeded(said.take(TEST_SHOWN_CHARACTERS))
                }
            } else {
                report(Analytics.OwnKeySetupStep.FAILED, service, OwnKeyMessage.of(error))
                Test.Failed(Problem.of(error))
            }
        }
    }

    /** Asks the endpoint what models it has. */
    fun fetchModels() {
        commitDrafts()
        val endpoint = settings.configuredEndpoint() ?: return
        val tested = providerId
        scope.launch {
            try {
                val models = client().models(endpoint)
                if (providerId != tested) return@launch
                fetchedModels = models
                // An empty answer is still kept, and is also shown as a failure.
                if (models.isEmpty()) test = Test.Failed(Problem.NoModels)
            } catch (e: CancellationException) {
                // Rethrown so the catch below does not swallow cancellation of the scope.
                throw e
            } catch (e: Exception) {
                if (providerId != tested) return@launch
                test = Test.Failed(Problem.of(e))
            }
        }
    }

    /** Reports that the provider's key page was opened. */
    fun keyPageOpened() {
        report(Analytics.OwnKeySetupStep.KEY_PAGE, providerWord, null)
    }

    /** Starts [pasteAndVerify] unless a paste or a test is already running. */
    fun paste() {
        if (!pasting && test !is Test.Running) {
            scope.launch { pasteAndVerify() }
        }
    }

    /**
     * Reads the clipboard off the main thread, saves what it holds as the selected provider's key
     * if it looks like one, and tests the endpoint when one is configured.
     */
    suspend fun pasteAndVerify(): PasteOutcome {
        // Checked again here because paste() only launches this; the state can change before it
        // runs, and it can also be called directly.
        if (pasting || test is Test.Running) return PasteOutcome.BUSY
        val current = provider?.takeIf { it.takesKey } ?: return PasteOutcome.FAILED
        pasting = true
        try {
            // The clipboard is read on the io context; a null read counts as empty.
            val pasted = withContext(io) { clipboard() }?.trim() ?: ""
            if (pasted.isEmpty()) {
                keyNotice = KeyNotice.ClipboardEmpty
                return PasteOutcome.CLIPBOARD_EMPTY
            }
            val service = Analytics.AILaunchFacts.providerWord(current)
            if (!current.accepts(pasted)) {
                keyNotice = KeyNotice.PastedWrongShape(current.name)
                report(Analytics.OwnKeySetupStep.FORMAT, service, null)
                return PasteOutcome.WRONG_SHAPE
            }
            keyNotice = null
            // Clearing the typed key first stops commitDrafts from saving and reporting it. The
            // pasted key replaces it, and the typed address and model are still saved.
            keyDraft = ""
            commitDrafts()
            settings.setKey(pasted, current)
            hasStoredKey = settings.key(current) != null
            report(Analytics.OwnKeySetupStep.KEY, service, null)
            if (settings.configuredEndpoint() == null) {
                // With the key saved but no configured endpoint, a provider that takes a typed
                // address has that address blamed. Other providers end quietly as SAVED.
                if (current.takesTypedUrl) test = Test.Failed(Problem.UrlInvalid)
                return PasteOutcome.SAVED
            }
            test()
            // The result belongs to the provider the key was pasted for.
            if (providerId != current.id) return PasteOutcome.FAILED
            if (test is Test.Succeeded && settings.configuredEndpoint() != null) {
                // A verified paste switches nothing on by itself. It is put to use only when the
                // own-key engine is already preferred, and use() may still ask for agreement.
                if (settings.preferredEngine == AIEngine.OWN_KEY) use()
                return PasteOutcome.VERIFIED
            }
            return PasteOutcome.FAILED
        } finally {
            // Cleared on every exit, including early returns and cancellation, so a later paste is
            // never refused as BUSY.
            pasting = false
        }
    }

    /** How a paste ended. */
    enum class PasteOutcome { CLIPBOARD_EMPTY, WRONG_SHAPE, SAVED, VERIFIED, FAILED, BUSY }

    /** A notice shown beside the key field. */
    sealed interface KeyNotice {
        /** A typed key that does not look like one of the provider's. */
        data class TypedWrongShape(val provider: String) : KeyNotice
        /**
         * Unlike a typed key, a pasted one of the wrong shape is not saved.
         */
        data class PastedWrongShape(val provider: String) : KeyNotice
        /** There was nothing to paste, and that is worth saying without making anything of it. */
        data object ClipboardEmpty : KeyNotice
    }

    /** Why a test or a model fetch failed. */
    sealed interface Problem {
        data object UrlInvalid : Problem
        data class Key(val message: OwnKeyMessage, val detail: String = "") : Problem
        /** The endpoint answered and offered no models. */
        data object NoModels : Problem

        companion object {
            /**
             * The detail is empty unless the error is an OwnKeyClient.Failure.
             */
            fun of(error: Throwable): Problem = Key(
                message = OwnKeyMessage.of(error),
                detail = (error as? OwnKeyClient.Failure)?.detail.orEmpty(),
            )
        }
    }

    // While Running, a new test or paste is refused.
    sealed interface Test {
        data object Idle : Test
        data object Running : Test
        data class Succeeded(val text: String) : Test
        data class Failed(val problem: Problem) : Test
    }

    /** What the user is asked to agree to. */
    sealed interface Warning {
        /** Choosing the own-key engine. */
        data object Choosing : Warning

        /** Using the configured endpoint. */
        data class Using(val endpoint: OwnKeyEndpoint) : Warning
    }

    companion object {
        /** The same text every time a test is sent. */
        const val TEST_SENTENCE = "Careful reading takes time, but it is how research begins."

        /** How much of the test reply is shown. */
        const val TEST_SHOWN_CHARACTERS = 120

        /** The token limit for the test reply. */
        const val TEST_MAX_TOKENS = 256
    }
}

/**
 * Remembers an [OwnKeySetupModel] bound to the current Compose scope and commits its drafts
 * when the caller leaves composition.
 */
@Composable
fun rememberOwnKeySetupModel(
    settings: OwnKeySettings,
    language: Locale,
    clipboard: () -> String?,
): OwnKeySetupModel {
    val scope = rememberCoroutineScope()
    // Keyed on settings and language only, so a new clipboard lambda on recomposition keeps the
    // first one captured.
    val model = remember(settings, language) {
        OwnKeySetupModel(
            settings = settings,
            scope = scope,
            clipboard = clipboard,
            language = language,
        )
    }
    // When a settings or language change replaces the model, the old one still commits its drafts
    // here.
    DisposableEffect(model) {
        onDispose {
            model.commitDrafts()
        }
    }
    return model
}

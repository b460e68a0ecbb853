package com.bradania.zotero.translation

import android.content.Context
import com.bradania.zotero.ai.AndroidOwnKey
import com.bradania.zotero.ui.AppPrefs
import com.bradania.zotero.zotero.ZoteroReadRelay
import java.io.File

/**
 * Installs the app's translation wiring.
 */
object TranslationStartup {

    fun install(context: Context) {
        // The lambdas below are kept in long-lived objects, so they capture the application
        // context rather than the caller's.
        val applicationContext = context.applicationContext
        // the stored target is read at call time, so a changed preference takes effect at once
        TranslationTarget.storedCode = {
            AppPrefs.readingTranslationTarget
        }
        TranslationTarget.deviceLanguages = {
            val locales = applicationContext.resources.configuration.locales
            (0 until locales.size()).map { locales.get(it).toLanguageTag() }
        }
        // a model runs here when it runs on the device, or when the user's own key is active
        TranslationTarget.modelRunsHere = {
            TranslationModelStore.modelRuns(applicationContext) || TranslationOffload.ownKey?.isActive == true
        }
        SystemTranslator.install(applicationContext)
        // a crashed engine must not be handed another unit
        TranslationEngineGuard.directory = { File(applicationContext.filesDir, "translation") }
        TranslationEngineGuard.checkAtStartup()
        // same guard for the embedding engine, checked at the same startup
        EmbeddingEngineGuard.directory = { File(applicationContext.filesDir, "translation") }
        EmbeddingEngineGuard.checkAtStartup()

        // Read on every call, so a guard that stops later is seen at once.
        TranslationTiers.engineStopped = { TranslationEngineGuard.stopped }

        // measure a model once it is installed, and measure again when asked to
        TranslationModelEvents.afterInstall = { TranslationSpeed.startMeasuring(applicationContext, retryAll = false) }
        // Unlike afterInstall, this passes retryAll = true, so a measurement can be repeated
        // after the install-time one.
        TranslationModelEvents.remeasure = { TranslationSpeed.startMeasuring(applicationContext, retryAll = true) }

        // hand the registered host to the Zotero relay
        val relay = TranslationHostClient.init(applicationContext)
        // The client is initialised first, and its relay is what the Zotero side reads through.
        ZoteroReadRelay.provider = PcLibraryRelayProvider(relay)

        AndroidOwnKey.install(applicationContext)
        // the Doorbell's gate (the away toggle) and the paired key it matches
        Doorbell.mayRing = { AppPrefs.remoteTranslationAway }
        // Evaluated per ring, so pairing or unpairing takes effect without a restart.
        Doorbell.pairedKey = { TranslationHostClient.pairedKeyIfAny() }
    }
}

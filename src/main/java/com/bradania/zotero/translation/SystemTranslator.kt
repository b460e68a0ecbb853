package com.bradania.zotero.translation

import android.content.Context
import android.content.SharedPreferences
import android.util.Log

import com.google.android.gms.tasks.Task
import com.google.mlkit.common.model.DownloadConditions
import com.google.mlkit.common.model.RemoteModelManager
import com.google.mlkit.nl.translate.TranslateLanguage
import com.google.mlkit.nl.translate.TranslateRemoteModel
import com.google.mlkit.nl.translate.Translation
import com.google.mlkit.nl.translate.Translator
import com.google.mlkit.nl.translate.TranslatorOptions

import java.util.Locale
import java.util.concurrent.CancellationException

import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * Wires Google ML Kit Translation — the phone's on-device language packs — behind
 * [SystemTranslationProvider], through which [SystemTranslation] reaches the engine.
 *
 * Every call carries both the source and the target language code.
 */
object SystemTranslator : SystemTranslationProvider {

    private const val TAG = "BradaniaTranslate"
    private const val PREFS = "translation.system"
    private const val INSTALLED_PREFIX = "installed."

    /**
     * SupervisorJob keeps one failed ask or download from cancelling the other coroutines in this
     * scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private var prefs: SharedPreferences? = null

    /** Tracks pack downloads and changes to the cached "installed" answers. */
    private val ledger = SystemPackLedger()
    val downloading get() = ledger.downloading
    val downloadFailed get() = ledger.failed

    /** Languages we are currently waiting on ML Kit's answer for. */
    private val asking = HashSet<String>()

    private val translators = TranslatorLeases<Pair<String, String>, Translator>(
        { (source, target) ->
            Translation.getClient(
                TranslatorOptions.Builder()
                    .setSourceLanguage(source)
                    .setTargetLanguage(target)
                    .build()
            )
        },
        Translator::close,
    )

    fun install(context: Context) {
        // A singleton holding the application context avoids retaining an Activity. It falls back
        // to the given context when applicationContext is null.
        val app = context.applicationContext ?: context
        prefs = app.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        SystemTranslation.provider = this
        // Warms the cache for the selected target so the first real lookup can already have an
        // answer.
        TranslationTarget.selected?.let { availability("en", it.code) }
    }

    /**
     * The ML Kit language for this tag: the catalog row's ML Kit code, else its
     * primary subtag, else the tag's own language. `null` when ML Kit has none.
     */
    fun mlKitLanguage(code: String): String? {
        val row = rowOf(code)
        // With no catalog row, "pt-BR" gives "pt". A row without an ML Kit code, such as "zh-TW",
        // gives "zh".
        val language = if (row == null) Locale.forLanguageTag(code).language else row.mlKit ?: row.code.substringBefore('-')
        if (language.isEmpty()) return null
        // Any exception from the lookup counts as unsupported, the same as a null result.
        return runCatching { TranslateLanguage.fromLanguageTag(language) }.getOrNull()
    }

    /**
     * The catalog row this tag denotes. An exact tag always wins; otherwise a row
     * with the same language subtag, preferring one that also has the same script.
     */
    private fun rowOf(code: String): TranslationTargetLanguage? {
        TranslationTargetLanguage.named(code)?.let { return it }
        val locale = Locale.forLanguageTag(code)
        // A malformed or empty tag has no language subtag, so no row can match it.
        if (locale.language.isEmpty()) return null
        val languageMatches = TranslationTargetLanguage.all.filter {
            Locale.forLanguageTag(it.code).language == locale.language
        }
        val script = locale.script
        // For "zh-Hant", a "zh-Hant" row beats an earlier "zh-Hans" row. A tag with no script,
        // such as "zh-TW", takes the first "zh" row.
        return languageMatches.firstOrNull { script.isNotEmpty() && Locale.forLanguageTag(it.code).script == script }
            ?: languageMatches.firstOrNull()
    }

    override fun availability(source: String, target: String): TranslationTarget.SystemAvailability {
        // reading the revision ties this answer to the ledger's current state
        ledger.revision
        val a = mlKitLanguage(source) ?: return TranslationTarget.SystemAvailability.UNSUPPORTED
        val b = mlKitLanguage(target) ?: return TranslationTarget.SystemAvailability.UNSUPPORTED
        // Distinct tags can map to one ML Kit language, e.g. "pt-BR" and "pt-PT" both give "pt".
        if (a == b) return TranslationTarget.SystemAvailability.UNSUPPORTED
        // English ships on every device; only the other side can need downloading.
        val states = setOf(a, b).map { isInstalled(it) }
        // A pending answer outranks a known missing pack. A cached false on one side and an
        // unasked other side gives UNKNOWN.
        return when {
            null in states -> TranslationTarget.SystemAvailability.UNKNOWN
            false in states -> TranslationTarget.SystemAvailability.SUPPORTED
            else -> TranslationTarget.SystemAvailability.INSTALLED
        }
    }

    private fun isInstalled(language: String): Boolean? {
        // ML Kit never downloads English, so "installed" is true without asking.
        if (language == "en") return true
        // Before install there is nowhere to cache an answer, so nothing is asked.
        val prefs = prefs ?: return null
        val key = INSTALLED_PREFIX + language
        return when {
            prefs.contains(key) -> prefs.getBoolean(key, false)
            else -> {
                ask(language)
                null
            }
        }
    }

    private fun ask(language: String) {
        synchronized(asking) {
            // At most one query per language is in flight; repeated lookups while it runs add
            // nothing.
            if (!asking.add(language)) return
        }
        scope.launch {
            // ask ML Kit whether this pack is on the device
            val installed = runCatching {
                RemoteModelManager.getInstance().isModelDownloaded(model(language)).await()
            }.onFailure { e ->
                // logs only the exception class. A failed ask caches nothing —
                // the next lookup asks again.
                Log.w(TAG, "ML Kit: isModelDownloaded($language) failed: ${e.javaClass.simpleName}")
            }.getOrNull()
            synchronized(asking) { asking.remove(language) }
            installed?.let { remember(language, it) }
        }
    }

    internal fun remember(language: String, installed: Boolean) {
        val prefs = prefs ?: return
        synchronized(ledger) {
            val key = INSTALLED_PREFIX + language
            // An unchanged answer neither writes nor bumps the ledger, so readers of the revision
            // are not woken for nothing. The lock makes the compare and the write one step against
            // concurrent asks and downloads.
            if (prefs.contains(key) && prefs.getBoolean(key, false) == installed) return
            prefs.edit().putBoolean(key, installed).apply()
            ledger.changed()
        }
    }

    /** Asks ML Kit again about both languages' packs, except English. */
    fun refresh(source: String, target: String) {
        listOfNotNull(mlKitLanguage(source), mlKitLanguage(target))
            .filter { it != "en" }
            .forEach { ask(it) }
    }

    /**
     * Pull missing packs. [ledger] tracks each download until it ends.
     */
    fun download(source: String, target: String) {
        ledger.start(
            listOfNotNull(mlKitLanguage(source), mlKitLanguage(target))
                .filter { it != "en" && isInstalled(it) != true },
        ).forEach { language ->
            scope.launch {
                val result = runCatching {
                    RemoteModelManager.getInstance().download(
                        model(language),
                        DownloadConditions.Builder().build(),
                    ).await()
                }
                result.onFailure { error ->
                    Log.w(TAG, "ML Kit: download($language) failed: ${error.javaClass.simpleName}: ${error.message}")
                }
                // A failed download only ends the ledger entry. It does not cache "not installed".
                ledger.end(language, result.isSuccess)
                if (result.isSuccess) remember(language, true)
            }
        }
    }

    fun isDownloading(source: String, target: String): Boolean =
        listOfNotNull(mlKitLanguage(source), mlKitLanguage(target)).any(downloading::contains)

    fun downloadFailed(source: String, target: String): Boolean =
        listOfNotNull(mlKitLanguage(source), mlKitLanguage(target)).any(downloadFailed::contains)

    /**
     * Translates each text with the one shared [Translator] for this language pair.
     */
    override suspend fun translate(texts: List<String>, source: String, target: String): List<String> {
        val from = requireNotNull(mlKitLanguage(source)) { "ML Kit has no $source" }
        val to = requireNotNull(mlKitLanguage(target)) { "ML Kit has no $target" }
        val translator = translators.get(from to to)
        return try {
            // Texts go one at a time, and the first failure aborts the whole batch with no partial
            // result.
            texts.map { translator.translate(it).await() }
        } catch (e: Exception) {
            // A pack can be gone after it was reported installed, so ask ML Kit
            // again — but not on cancellation, which says nothing about the pack.
            if (e !is CancellationException) refresh(source, target)
            throw e
        }
    }

    override fun acquire(source: String, target: String) {
        // Unmappable pairs are ignored. release maps the same way, so acquires and releases stay
        // paired.
        val from = mlKitLanguage(source) ?: return
        val to = mlKitLanguage(target) ?: return
        translators.acquire(from to to)
    }

    override fun release(source: String, target: String) {
        val from = mlKitLanguage(source) ?: return
        val to = mlKitLanguage(target) ?: return
        translators.release(from to to)
    }

    private fun model(language: String) = TranslateRemoteModel.Builder(language).build()

    /** ML Kit returns `Task`s. Suspends until the task completes; a cancelled task cancels the waiter. */
    private suspend fun <T> Task<T>.await(): T = suspendCancellableCoroutine { cont ->
        addOnSuccessListener { cont.resume(it) }
        addOnFailureListener { cont.resumeWithException(it) }
        // a cancelled task calls neither listener above; without this the waiter would never resume
        addOnCanceledListener { cont.cancel() }
    }
}

package com.bradania.zotero.handwriting

import android.content.Context
import android.os.LocaleList
import com.bradania.zotero.observability.Analytics
import com.bradania.zotero.search.LibraryTextIndex
import com.bradania.zotero.ui.AppPrefs
import com.bradania.zotero.zotero.AccountStore
import java.text.Normalizer
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * Glue for the handwriting search feature: the user enable switch,
 * engine/language plumbing for [HandwritingIndexer], and the search-time
 * normalization the recognized lines are matched with.
 */
object HandwritingSearch {

    /** Separator between recognized parts (private-use character). */
    const val PART_SEPARATOR = "\uE000"

    /** Whether the unavailable event was already sent in this process. */
    @Volatile
    private var unavailableNoted = false

    /**
     * Null until the first check runs. Two threads calling at once may both run the check; each
     * stores the result it got.
     */
    @Volatile
    private var supported: Boolean? = null

    /** Master switch stored in the app preferences. */
    val isEnabled: Boolean
        get() = AppPrefs.handwritingSearchEnabled

    /** Whether the on-device engine can run here; cached after the first check. */
    fun isSupportedOnThisDevice(context: Context): Boolean {
        supported?.let { return it }
        val result = MlKitHandwritingRecognizer.isSupported(context)
        supported = result
        return result
    }

    /** Engine supported and the switch turned on. */
    fun isAvailable(context: Context): Boolean =
        isSupportedOnThisDevice(context) && isEnabled

    /**
     * Called when the Search sheet opens. Reports once per process when
     * the feature is enabled but the device has no engine for it.
     */
    fun noteSearchOpened(context: Context) {
        // The flag is set before the event is sent, so later opens in this process return here at
        // once.
        if (unavailableNoted) return
        if (AppPrefs.handwritingSearchEnabled && !isSupportedOnThisDevice(context)) {
            unavailableNoted = true
            Analytics.handwritingUnavailable(Analytics.HandwritingUnavailable.NO_ENGINE)
        }
    }

    /**
     * Flip the master switch and apply its side effects: turning on starts
     * a sweep right away, turning off removes all ink entries from every
     * account's text index.
     */
    fun setEnabled(context: Context, enabled: Boolean) {
        AppPrefs.updateHandwritingSearchEnabled(enabled)
        val app = context.applicationContext
        // The preference is written before this launch, so readers see the new value before the
        // index work starts.
        scope.launch {
            if (enabled) {
                HandwritingIndexer.sweep(app, 24)
            } else {
                // "anonymous" is added so its ink entries are cleared even when no account is
                // stored. distinct() drops it if an account already uses that id.
                AccountStore.accounts
                    .map { it.id }
                    .plus("anonymous")
                    .distinct()
                    .forEach { LibraryTextIndex(app, it).removeAllInk() }
            }
        }
    }

    /** The engine, or null when the feature is off or unsupported here. */
    fun recognizer(context: Context): HandwritingRecognizing? =
        if (isAvailable(context)) MlKitHandwritingRecognizer.make(context) else null

    /**
     * Language codes in priority order: app language, then the preferred
     * languages, then English — reduced to primary subtags and deduplicated.
     */
    fun languageCandidates(
        appLanguage: String,
        preferred: List<String>
    ): List<String> =
        (listOf(appLanguage) + preferred + "en")
            .mapNotNull(::primaryCode)
            .distinct()

    /** System locales as primary subtags (e.g. "en-US" → "en"). */
    fun deviceLanguages(): List<String> {
        val locales = LocaleList.getDefault()
        val tags = (0 until locales.size()).map { locales[it].toLanguageTag() }
        val appTag = java.util.Locale.getDefault().toLanguageTag()
        return languageCandidates(appTag, tags)
    }

    /** "de-DE" / "de_DE" / "de" → "de"; empty → null. */
    fun primaryCode(identifier: String): String? =
        identifier.split('-', '_').firstOrNull()
            ?.lowercase(java.util.Locale.ROOT)
            ?.ifEmpty { null }

    /**
     * Search-time normalization: NFKC, lowercase, all whitespace removed.
     */
    fun normalize(s: String): String =
        Normalizer.normalize(s, Normalizer.Form.NFKC)
            .lowercase(java.util.Locale.ROOT)
            .filterNot(Char::isWhitespace)

    /** First trimmed line containing [query] (normalized compare), else the
     *  first non-empty line; cut to 120 characters with an ellipsis. */
    fun snippet(text: String, query: String): String {
        val lines = text.lines().map { it.trim() }.filter { it.isNotEmpty() }
        val needle = normalize(query)
        // An empty or all-whitespace query normalizes to "", which every line contains, so the
        // first line is returned.
        val line = lines.firstOrNull { normalize(it).contains(needle) }
            ?: lines.firstOrNull()
            ?: ""
        // The result is at most 121 characters: 120 plus the ellipsis.
        return if (line.length > 120) line.take(120) + "\u2026" else line
    }

    /**
     * SupervisorJob keeps one failed enable/disable job from cancelling later ones. This scope is
     * never cancelled.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
}

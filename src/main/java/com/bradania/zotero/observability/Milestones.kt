package com.bradania.zotero.observability

import android.content.Context
import android.content.SharedPreferences
import androidx.core.content.edit

/**
 * Once-per-install setup milestones, each sent at most once and remembered in
 * settings between launches. The key of the first paper opened is kept locally
 * so that a second, different paper can be recognised.
 *
 * [Step.FIRST_ANNOTATION] counts an annotation of any kind.
 */
object Milestones {

    /** Supplies the install time; read once and cached until replaced. */
    @Volatile
    var installedAt: (() -> Long?)? = null
        set(value) {
            field = value
            // Clears the cached time so the next read asks the new supplier.
            installedAtRead = null
        }

    @Volatile
    private var installedAtRead: Long? = null

    /**
     * A null result or a throwing supplier caches nothing, so the supplier is asked again on the
     * next call.
     */
    fun installedAtMillis(): Long? = installedAtRead ?: runCatching { installedAt?.invoke() }
        .getOrNull()?.also { installedAtRead = it }

    fun installAgeMillis(): Long? = installedAtMillis()?.let { now() - it }

    /** The install-age band sent with a milestone signal. */
    fun installAge(): String = UsageMeter.Band.installAge(installAgeMillis())

    /** What is remembered between launches. */
    interface Store {
        fun reached(): Set<String>

        fun markReached(step: String)

        fun firstPaper(): String?

        fun setFirstPaper(key: String)
    }

    /** Backed by shared preferences. */
    private class PrefsStore(private val prefs: SharedPreferences) : Store {
        override fun reached(): Set<String> = prefs.getStringSet(KEY_REACHED, null) ?: emptySet()
        override fun markReached(step: String) {
            // A new set is written each time, because the set returned by getStringSet must not be
            // modified in place.
            prefs.edit { putStringSet(KEY_REACHED, HashSet(reached()) + step) }
        }
        override fun firstPaper(): String? = prefs.getString(KEY_FIRST_PAPER, null)
        override fun setFirstPaper(key: String) {
            prefs.edit { putString(KEY_FIRST_PAPER, key) }
        }
    }

    @Volatile
    private var store: Store? = null

    /** Replaces the preferences-backed store. */
    internal fun useStore(replacement: Store?) {
        store = replacement
    }

    fun init(context: Context) {
        if (store != null) return
        store = PrefsStore(context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE))
    }

    /** Milestones are only recorded while analytics is ready. */
    @Volatile
    internal var gateOpen: () -> Boolean = { Observability.isAnalyticsReady }
    @Volatile
    internal var now: () -> Long = { System.currentTimeMillis() }

    /** One step, once. Unmeasurable before [init] — there is nowhere to remember. */
    fun reach(step: Step) {
        // Counted before the store and gate checks, so every annotation is counted even when no
        // milestone can be recorded.
        if (step == Step.FIRST_ANNOTATION) Analytics.annotationCounted()
        val store = store ?: return
        // While the gate is closed nothing is remembered, so the step can still fire once
        // analytics is ready.
        if (!gateOpen()) return
        // Check and mark under one lock, so concurrent calls for the same step fire it only once.
        val fire = synchronized(this) {
            if (step.wire in store.reached()) false else {
                // The step is remembered before the signal goes out, so it is never sent again for
                // this install.
                store.markReached(step.wire)
                true
            }
        }
        if (fire) Analytics.milestoneReached(step, installAge())
    }

    /** A paper was opened: the first one, then any different one. */
    fun paperOpened(paperKey: String) {
        val store = store ?: return
        // With the gate closed the first paper is not remembered either.
        if (!gateOpen()) return
        var first: String? = null
        // Read and set under the lock, so concurrent opens agree on a single first paper.
        synchronized(this) {
            first = store.firstPaper()
            if (first == null) {
                store.setFirstPaper(paperKey)
                first = paperKey
            }
        }
        // Safe to call on every open, because reach fires each step once.
        reach(Step.FIRST_PAPER_OPENED)
        // Reopening the first paper never counts as a second paper.
        if (first != paperKey) reach(Step.SECOND_PAPER)
    }

    private const val PREFS = "analytics_milestones"
    private const val KEY_REACHED = "reached"
    private const val KEY_FIRST_PAPER = "first_paper"

    enum class Step(val wire: String) {
        FIRST_PAPER_OPENED("first_paper_opened"),
        FIRST_ANNOTATION("first_annotation"),
        FIRST_INK("first_ink"),
        FIRST_SYNC("first_sync"),
        FIRST_EXPORT("first_export"),
        FIRST_SEARCH("first_search"),
        FIRST_THEME_SEND("first_theme_send"),
        FIRST_SPLIT("first_split"),
        SECOND_PAPER("second_paper"),
    }
}

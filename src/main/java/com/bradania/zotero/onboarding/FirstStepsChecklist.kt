package com.bradania.zotero.onboarding

import android.content.Context
import android.content.SharedPreferences

import androidx.core.content.edit

import com.bradania.zotero.observability.Analytics
import com.bradania.zotero.observability.Milestones
import com.bradania.zotero.ui.singletonStateOf

import org.json.JSONArray

/**
 * The "First steps" checklist of the home panel: three steps whose progress,
 * dismissal and completion flags are persisted in one per-install
 * [SharedPreferences] file.
 */
object FirstStepsChecklist {
    /** The three checklist rows. */
    enum class Step(val wire: String) {
        PAPERS("papers"),
        PDFS("pdfs"),
        READING("reading"),
    }

    /** The checklist is offered only within this window of install time. */
    const val SHOW_WITHIN_DAYS: Int = 14

    /** How many distinct papers opened complete the Papers row. */
    const val PAPERS_GOAL: Int = 3

    // SharedPreferences file and keys.
    const val PREFS = "first-steps"
    const val KEY_PAPERS = "bradania.firstSteps.papers"
    const val KEY_PDFS_DONE = "bradania.firstSteps.pdfsDone"
    const val KEY_READING_DONE = "bradania.firstSteps.readingDone"
    const val KEY_DISMISSED = "bradania.firstSteps.dismissed"
    const val KEY_COMPLETED_SHOWN = "bradania.firstSteps.completedShown"
    const val KEY_SHOWN_STEPS = "bradania.firstSteps.shownSteps"

    /** The recorded criterion state. */
    data class Progress(
        /** The ≤[PAPERS_GOAL] distinct library-paper ids opened — drives the Papers row. */
        val papers: List<String> = emptyList(),
        val pdfsDone: Boolean = false,
        val readingDone: Boolean = false,
    ) {
        fun isDone(step: Step): Boolean =
            when (step) {
                Step.PAPERS -> papers.size >= PAPERS_GOAL
                Step.PDFS -> pdfsDone
                Step.READING -> readingDone
            }

        val doneCount: Int get() = Step.entries.count { isDone(it) }

        /** The first incomplete step in the canonical order, or null once all are done. */
        val current: Step? get() = Step.entries.firstOrNull { !isDone(it) }

        val allDone: Boolean get() = current == null
    }

    /** Pure decisions — visibility and header copy. */
    object Rule {
        /**
         * Whether the checklist lifecycle shows. Every entry condition needs
         * onboarding + terms + sign-in; the internal flags bound it (dismissed /
         * completedShown); the install-age window is last (never shown without an
         * install timestamp).
         */
        fun shows(
            onboardingDone: Boolean,
            termsAccepted: Boolean,
            signedIn: Boolean,
            dismissed: Boolean,
            completedShown: Boolean,
            installedAt: Long?,
            now: Long,
        ): Boolean {
            if (!(onboardingDone && termsAccepted && signedIn)) return false
            if (dismissed || completedShown) return false
            val installed = installedAt ?: return false
            val ageMs = now - installed
            // The window is inclusive at both ends: 14 × 86,400,000 = 1,209,600,000 ms. A clock
            // set earlier than the install time gives a negative age, which hides the checklist.
            return ageMs >= 0 && ageMs <= SHOW_WITHIN_DAYS.toLong() * 24 * 60 * 60 * 1000
        }

        /** The current step with its position, or [Display.Done] once all steps are done. */
        fun display(progress: Progress): Display {
            val current = progress.current
            return if (current != null) {
                Display.Current(current, progressCount(progress))
            } else {
                Display.Done
            }
        }

        /** The 1-based position of the current step, capped at the step count. */
        fun progressCount(progress: Progress): Int =
            minOf(progress.doneCount + 1, Step.entries.size)

        /**
         * The next `papers` value after opening [documentId]: the distinct
         * opened paper ids, capped at [PAPERS_GOAL]. Idempotent on re-open; a
         * *new* paper beyond the cap is ignored.
         */
        fun papersAfter(papers: List<String>, documentId: String): List<String> =
            if (documentId in papers || papers.size >= PAPERS_GOAL) papers else papers + documentId
    }

    /** What the panel shows: the current step and its badge position, or the done-header. */
    sealed class Display {
        data class Current(val step: Step, val count: Int) : Display()

        data object Done : Display()
    }

    /** The "count/total" header label for [display]. */
    fun countLabel(display: Display.Current): String = "${display.count}/${Step.entries.size}"

    /** The "opened / goal" label of the Papers row. */
    fun papersLabel(progress: Progress): String = "${progress.papers.size} / $PAPERS_GOAL"

    private val progressState = singletonStateOf(Progress())

    /** The recorded criterion state. */
    var progress: Progress
        get() = progressState.value
        private set(value) {
            progressState.value = value
        }

    private val dismissedState = singletonStateOf(false)

    /** Whether the sheet was dismissed from the panel. */
    var dismissed: Boolean
        get() = dismissedState.value
        private set(value) {
            dismissedState.value = value
        }

    private val completedShownState = singletonStateOf(false)

    /** Whether the all-done state was rendered (guards the one-shot). */
    var completedShown: Boolean
        get() = completedShownState.value
        private set(value) {
            completedShownState.value = value
        }

    private val completedLookUpState = singletonStateOf(false)

    /**
     * Whether the all-done state was rendered since the store was loaded; while
     * set, a recorded [completedShown] does not hide the panel. Not persisted.
     */
    var completedLookUp: Boolean
        get() = completedLookUpState.value
        private set(value) {
            completedLookUpState.value = value
        }

    /**
     * Null until init. While it is null, shows returns false and every recording call returns
     * without writing or emitting analytics.
     */
    @Volatile
    private var store: SharedPreferences? = null

    fun init(context: Context) {
        useStore(context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE))
    }

    /**
     * A null store resets all flags and progress to their defaults.
     */
    internal fun useStore(prefs: SharedPreferences?) {
        store = prefs
        completedLookUp = false // a store swap invalidates any render decision.
        progress = prefs?.let(::read) ?: Progress()
        dismissed = prefs?.getBoolean(KEY_DISMISSED, false) ?: false
        completedShown = prefs?.getBoolean(KEY_COMPLETED_SHOWN, false) ?: false
    }

    internal fun read(prefs: SharedPreferences): Progress =
        Progress(
            papers = decode(prefs.getString(KEY_PAPERS, null)),
            pdfsDone = prefs.getBoolean(KEY_PDFS_DONE, false),
            readingDone = prefs.getBoolean(KEY_READING_DONE, false),
        )

    /**
     * Whether the panel is shown. Delegates the flag + window logic to
     * [Rule.shows]; an absent [installedAt] hides the checklist.
     */
    fun shows(
        onboardingDone: Boolean,
        termsAccepted: Boolean,
        signedIn: Boolean,
        installedAt: Long?,
        now: Long = System.currentTimeMillis(),
    ): Boolean {
        if (store == null) return false // before init.
        // Once the all-done state has been rendered in this session, a recorded completedShown is
        // ignored. The done panel stays up until the next store load or a dismiss.
        return Rule.shows(
            onboardingDone = onboardingDone,
            termsAccepted = termsAccepted,
            signedIn = signedIn,
            dismissed = dismissed,
            completedShown = completedShown && !completedLookUp,
            installedAt = installedAt,
            now = now,
        )
    }

    /** [shows] with the install time taken from [Milestones]. */
    fun showsNow(
        onboardingDone: Boolean,
        termsAccepted: Boolean,
        signedIn: Boolean,
    ): Boolean =
        shows(onboardingDone, termsAccepted, signedIn, Milestones.installedAtMillis())

    /** Record that [display] was rendered. */
    fun noteDisplayed(display: Display) {
        when (display) {
            is Display.Current -> noteShown(display.step)
            Display.Done -> noteCompletedShown()
        }
    }

    /**
     * The reopen target: the most recently opened paper (last of
     * [Progress.papers]). Null until a paper has been opened.
     */
    fun readingTarget(): String? = progress.papers.lastOrNull()

    /**
     * Records an opened paper for the Papers row. The last recorded id becomes the reading target.
     */
    fun notePaperOpened(documentId: String) {
        val prefs = store ?: return
        val nextPapers = Rule.papersAfter(progress.papers, documentId)
        // Re-opening a paper, or opening a new one past the cap, writes nothing and emits no
        // analytics.
        if (nextPapers == progress.papers) return
        // Progress is persisted before the in-memory state and analytics are updated.
        prefs.edit { putString(KEY_PAPERS, encode(nextPapers)) }
        advance(progress.copy(papers = nextPapers), Step.PAPERS)
    }

    /** Record the PDFs step done. */
    fun notePdfsDone() {
        val prefs = store ?: return
        if (progress.pdfsDone) return
        prefs.edit { putBoolean(KEY_PDFS_DONE, true) }
        advance(progress.copy(pdfsDone = true), Step.PDFS)
    }

    /** Record the Reading step done. */
    fun noteReadingDone() {
        val prefs = store ?: return
        if (progress.readingDone) return
        prefs.edit { putBoolean(KEY_READING_DONE, true) }
        advance(progress.copy(readingDone = true), Step.READING)
    }

    private fun advance(next: Progress, step: Step) {
        // This is read before progress is replaced. DONE fires only on the not-done to done
        // transition, and COMPLETED only when that same transition finishes the last step.
        val wasDone = progress.isDone(step)
        progress = next
        if (!wasDone && next.isDone(step)) {
            Analytics.onboardingChecklist(Analytics.ChecklistEvent.DONE, step)
            if (next.allDone) Analytics.onboardingChecklist(Analytics.ChecklistEvent.COMPLETED)
        }
    }

    fun noteShown(step: Step) {
        val prefs = store ?: return
        // The shown set lives only in prefs, so SHOWN is emitted at most once per step for the
        // lifetime of the prefs file.
        val shown = prefs.getStringSet(KEY_SHOWN_STEPS, null).orEmpty()
        if (step.wire in shown) return
        // A new HashSet is written instead of mutating the set returned by getStringSet, which
        // SharedPreferences does not allow to be modified.
        prefs.edit { putStringSet(KEY_SHOWN_STEPS, HashSet(shown).apply { add(step.wire) }) }
        Analytics.onboardingChecklist(Analytics.ChecklistEvent.SHOWN, step)
    }

    fun noteCompletedShown() {
        val prefs = store ?: return
        // This is set even when completedShown was already recorded, so a re-render in the same
        // session keeps the panel visible.
        completedLookUp = true
        if (!completedShown) {
            completedShown = true
            prefs.edit { putBoolean(KEY_COMPLETED_SHOWN, true) }
        }
    }

    /** Record a row tap. */
    fun noteTapped(step: Step) {
        Analytics.onboardingChecklist(Analytics.ChecklistEvent.TAPPED, step)
    }

    /** Dismiss the sheet from [step]; the flag is persisted. */
    fun dismiss(step: Step?) {
        val prefs = store ?: return
        dismissed = true
        // Clearing this lets a recorded completedShown hide the panel again. The dismissed flag
        // hides it regardless.
        completedLookUp = false
        prefs.edit { putBoolean(KEY_DISMISSED, true) }
        Analytics.onboardingChecklist(Analytics.ChecklistEvent.DISMISSED, step)
    }

    // Opened-paper ids are stored as a JSON string array (`["p1","p2"]`).
    internal fun encode(ids: List<String>): String = JSONArray(ids).toString()

    internal fun decode(raw: String?): List<String> {
        // A missing or empty value, or one that fails to parse as a JSON array, yields an empty
        // list instead of an exception.
        if (raw.isNullOrEmpty()) return emptyList()
        return runCatching {
            val array = JSONArray(raw)
            List(array.length()) { array.getString(it) }
        }.getOrDefault(emptyList())
    }
}

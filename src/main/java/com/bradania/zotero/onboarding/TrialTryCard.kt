package com.bradania.zotero.onboarding

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.core.content.edit
import com.bradania.zotero.library.ReadingStateStore
import com.bradania.zotero.observability.Analytics
import com.bradania.zotero.ui.singletonStateOf

/**
 * The Library's "two things to try" card: during the trial, offers two concrete things to try,
 * Calculate Ink and Split Printable, once the welcome and the First Steps checklist have settled.
 *
 * The pure [Rule] is the whole visibility contract; the stateful edges ([card], [noteShown] …) read
 * the live trial + First Steps facts at composition. The stored flags are bookkeeping only: they
 * survive the card unmounting (reopening or returning to the Library).
 */
object TrialTryCard {

    /** What this snapshot decides: which tile(s), if any, render. null = no card this composition. */
    data class Card(val showsInk: Boolean, val showsSplit: Boolean)

    /** The facts the [Rule] decides from, gathered once per Library composition. */
    data class Facts(
        /** The Welcome card is behind you — not mounted this session. */
        val welcomeIsBehind: Boolean,
        /** The trial is still running. */
        val trialActive: Boolean,
        /** This card was dismissed for good. */
        val dismissed: Boolean,
        /** Ink has already been calculated during the trial — that tile has done its job. */
        val inkTried: Boolean,
        /** A printable has already been split during the trial — same. */
        val splitTried: Boolean,
        /** Narrow width: the Split tile is not offered there. */
        val compactWidth: Boolean,
        /** The First Steps surface this Library shows (null when there is none). The card mounts
         *  only once First Steps leaves room for it, so the two cards don't spring up together. */
        val firstStepsCard: FirstStepsChecklist.Display?,
    )

    /** The pure visibility rule — no IO, no clock, no Android: the whole timing/eligibility contract. */
    object Rule {
        /**
         * The card or null.
         */
        fun card(facts: Facts): Card? {
            if (!(facts.welcomeIsBehind && facts.trialActive && !facts.dismissed)) return null
            // Wait for First Steps before appearing — see [Facts.firstStepsCard].
            if (!firstStepsAllows(facts.firstStepsCard)) return null
            // Per-tile independence: a tile leaves the card once its first tryout lands, and the
            // whole card follows once no tile is left. The Split tile is also dropped at compact width.
            val card = Card(
                showsInk = !facts.inkTried,
                showsSplit = !facts.splitTried && !facts.compactWidth,
            )
            // Null when no tile is left. For example, ink already tried at compact width gives
            // null even if nothing was split, because the Split tile is dropped there anyway.
            return card.takeIf { it.showsInk || it.showsSplit }
        }

        /**
         * First Steps gates the card. null (no surface this frame) is a verdict, not a wait — the
         * absent surface never mounts, so holding for it would strand the card.
         */
        fun firstStepsAllows(display: FirstStepsChecklist.Display?): Boolean = when (display) {
            // Only the reading step leaves room for the card; earlier steps still claim the frame.
            is FirstStepsChecklist.Display.Current -> display.step == FirstStepsChecklist.Step.READING
            // Done frees the frame just as an absent surface does.
            FirstStepsChecklist.Display.Done, null -> true
        }
    }

    /**
     * These names are what is on disk; renaming any of them makes existing installs read that flag
     * as false again.
     */
    const val PREFS = "try-card"
    const val KEY_DISMISSED = "bradania.tryCard.dismissed"
    const val KEY_SHOWN = "bradania.tryCard.shown"
    const val KEY_INK_TRIED = "bradania.tryCard.inkTried"
    const val KEY_SPLIT_TRIED = "bradania.tryCard.splitTried"

    // Null until init() has hydrated it; no store means no card and no bookkeeping.
    @Volatile private var store: SharedPreferences? = null

    // Compose state, seeded from the store by useStore() so the flags survive the Library leaving
    // composition.
    var dismissed by singletonStateOf(false)
        private set
    var inkTried by singletonStateOf(false)
        private set
    var splitTried by singletonStateOf(false)
        private set

    /** Hydrate from the store, before any UI reads it. */
    fun init(context: Context) = useStore(context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE))

    // once-per-install: the Library composes many times, the telemetry must not.
    var shown = false
        /**
         * This is a plain field rather than Compose state: it gates telemetry only, and nothing
         * renders from it.
         */
        private set

    // see init(): injectable so tests can supply their own store
    internal fun useStore(prefs: SharedPreferences?) {
        // Passing null clears the store and resets every flag to false. Each missing key also
        // reads as false, so a fresh install starts with everything untried and undismissed.
        store = prefs
        dismissed = prefs?.getBoolean(KEY_DISMISSED, false) ?: false
        shown = prefs?.getBoolean(KEY_SHOWN, false) ?: false
        inkTried = prefs?.getBoolean(KEY_INK_TRIED, false) ?: false
        splitTried = prefs?.getBoolean(KEY_SPLIT_TRIED, false) ?: false
    }

    /**
     * Snapshot the [Rule]'s inputs — pure wiring; the decision it feeds is what the tests cover.
     */
    fun facts(
        welcomeIsBehind: Boolean,
        trialActive: Boolean,
        compactWidth: Boolean,
        firstStepsCard: FirstStepsChecklist.Display?,
    ) = Facts(
        welcomeIsBehind = welcomeIsBehind,
        trialActive = trialActive,
        dismissed = dismissed,
        inkTried = inkTried,
        splitTried = splitTried,
        compactWidth = compactWidth,
        firstStepsCard = firstStepsCard,
    )

    /**
     * What the Library composition renders, read fresh each composition. null until [init] has
     * hydrated the store.
     */
    fun card(
        welcomeIsBehind: Boolean,
        trialActive: Boolean,
        compactWidth: Boolean,
        firstStepsCard: FirstStepsChecklist.Display?,
    ): Card? {
        // Without a store the card never shows, even when every fact qualifies. This matches
        // noteShown/dismiss/noteInkTried/noteSplitTried, which also do nothing before init.
        store ?: return null
        return Rule.card(facts(welcomeIsBehind, trialActive, compactWidth, firstStepsCard))
    }

    /** The card just entered the frame: remembers it once and reports the SHOWN event once. */
    fun noteShown() {
        val prefs = store ?: return
        // Seeded from KEY_SHOWN, so once any launch has reported SHOWN, later compositions and
        // later launches return here.
        if (shown) return
        shown = true
        prefs.edit { putBoolean(KEY_SHOWN, true) }
        Analytics.onboardingTryCard(Analytics.TryCardEvent.SHOWN)
    }

    /** A tile was tapped — reported with the feature it starts. First-tryout retirement stays
     *  noteInkTried/noteSplitTried. */
    fun noteTapped(feature: Analytics.TryCardFeature) = Analytics.onboardingTryCard(Analytics.TryCardEvent.TAPPED, feature)

    /** The dismiss tap: hides the card for good and reports the dismissal. */
    fun dismiss() {
        // There is no already-dismissed check here, so each call writes the flag again and reports
        // another DISMISSED event.
        val prefs = store ?: return
        dismissed = true
        prefs.edit { putBoolean(KEY_DISMISSED, true) }
        Analytics.onboardingTryCard(Analytics.TryCardEvent.DISMISSED)
    }

    /** First ink calculation — this tile has served its purpose. */
    fun noteInkTried() {
        val prefs = store ?: return
        // After the first tryout the flag is already set, so later calls skip the write.
        if (inkTried) return
        inkTried = true
        prefs.edit { putBoolean(KEY_INK_TRIED, true) }
    }

    /** First split of a printable — the Split tile has served its purpose. */
    fun noteSplitTried() {
        val prefs = store ?: return
        if (splitTried) return
        splitTried = true
        prefs.edit { putBoolean(KEY_SPLIT_TRIED, true) }
    }

    /**
     * Points the card at one of the library's own papers.
     *
     * Preference order among [libraryIds]: most recently opened (ReadingStateStore's opened-at map),
     * then First Steps' reading target, then null — no own paper.
     */
    fun lastOwnPaperId(libraryIds: Collection<String>): String? {
        val own = libraryIds.toSet()
        // An empty library returns null without consulting either store.
        if (own.isEmpty()) return null
        // Only papers still in the library count; among them the latest openedAt wins. On equal
        // openedAt, the first entry in the map's iteration order is kept.
        ReadingStateStore.openedPapers()
            .filterKeys { it in own }
            .maxByOrNull { it.value.openedAt }
            ?.key
            ?.let { return it }
        // Reached only when none of the library's papers has an opened-at entry. The reading
        // target must itself still be in the library.
        FirstStepsChecklist.readingTarget()?.takeIf { it in own }?.let { return it }
        return null
    }
}

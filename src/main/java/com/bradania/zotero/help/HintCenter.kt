package com.bradania.zotero.help

import android.content.Context
import android.os.SystemClock
import android.view.MotionEvent
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import com.bradania.zotero.R
import com.bradania.zotero.export.NotesFolder
import com.bradania.zotero.observability.Analytics
import com.bradania.zotero.ui.AppPrefs
import com.bradania.zotero.ui.singletonStateOf

/**
 * Process-wide coordinator between hint offer points, anchor views, and the hint display.
 */
object HintCenter {
    private var rules: HintRules? = null
    private var prefs: HelpPrefs? = null
    /**
     * start replaces this clock; offer ages and touch gaps both use it.
     */
    private var now: () -> Long = SystemClock::elapsedRealtime

    /** Whether onboarding has finished; hints wait until it has. */
    var onboardingDone: Boolean = false

    /** Launch number of this run. */
    var launch: Int = 0
        private set

    /** Set while UI that blocks hints is up. */
    var blockingUi: Boolean = true

    /** Whether the app window has focus. */
    var windowFocused: Boolean = true

    /** Whether the What's-New dialog was shown this launch. */
    var whatsNewShownThisLaunch: Boolean = false

    /** Whether the sign-in page is up; blocks hints while it is. */
    var signInPageUp: Boolean = false

    /** When false, [tick] never shows a hint. */
    @Volatile
    var automatic: Boolean = true

    /** Whether hints are turned off; observable by the UI. */
    var disabled: Boolean by singletonStateOf(false)
        private set

    /**
     * At most one hint is shown at a time. Only tick sets it; featureUsed, close, unregister and
     * start clear it.
     */
    var showing: HintId? by singletonStateOf<HintId?>(null)
        private set

    /** Whether a stylus has touched the app since the engine started; one-way. */
    var stylusSeen: Boolean by singletonStateOf(false)
        private set

    /** Time of the latest touch; starts far in the past so the user isn't busy at start. */
    private var lastTouchAt = Long.MIN_VALUE / 2

    /**
     * These are exactly the ids textOf maps; textOf throws for any other id.
     */
    val ANDROID = listOf(
        HintId.READER_BASICS, HintId.READING_MODE, HintId.READING_MODE_FIGURES, HintId.OPEN_PAPERS,
        HintId.TWO_PANES, HintId.FIGURE_PANEL, HintId.CITATIONS, HintId.CROSS_SEARCH,
        HintId.HANDWRITING_SYNC, HintId.HANDWRITING_SEARCH, HintId.STICKY_MOVE, HintId.SYNC_CONFLICT,
        HintId.LIBRARY_ROW_MENU, HintId.OCR_HL_PEN, HintId.STYLUS_ONLY, HintId.COPY_WITH_PAGE,
        HintId.NOTES_FOLDER, HintId.RESEARCH_THEME, HintId.SHORTCUTS, HintId.TOOLBAR_MORE,
        HintId.TRY_INK,
    )

    /** The persisted prefs, when the engine runs on them. */
    val helpPrefs: HelpPrefs? get() = prefs

    /**
     * String resource of [id]'s Android hint text; fails for hints with no Android text.
     */
    fun textOf(id: HintId): Int = when (id) {
        // Every branch must have a matching entry in ANDROID, and the reverse.
        HintId.READER_BASICS -> R.string.hint_reader_basics
        HintId.READING_MODE -> R.string.hint_reading_mode
        HintId.READING_MODE_FIGURES -> R.string.hint_reading_mode_figures
        HintId.OPEN_PAPERS -> R.string.hint_open_papers
        HintId.TWO_PANES -> R.string.hint_two_panes
        HintId.FIGURE_PANEL -> R.string.hint_figure_panel
        HintId.CITATIONS -> R.string.hint_citations
        HintId.CROSS_SEARCH -> R.string.hint_cross_search
        HintId.HANDWRITING_SYNC -> R.string.hint_handwriting_sync
        HintId.HANDWRITING_SEARCH -> R.string.hint_handwriting_search
        HintId.STICKY_MOVE -> R.string.hint_sticky_move
        HintId.SYNC_CONFLICT -> R.string.hint_sync_conflict
        HintId.LIBRARY_ROW_MENU -> R.string.hint_library_row_menu
        HintId.OCR_HL_PEN -> R.string.hint_ocr_hl_pen
        HintId.STYLUS_ONLY -> R.string.hint_stylus_only
        HintId.COPY_WITH_PAGE -> R.string.hint_copy_with_page
        HintId.NOTES_FOLDER -> R.string.hint_notes_folder
        HintId.RESEARCH_THEME -> R.string.hint_research_theme
        HintId.SHORTCUTS -> R.string.hint_shortcuts
        HintId.TOOLBAR_MORE -> R.string.hint_toolbar_more
        HintId.TRY_INK -> R.string.hint_try_ink
        else -> error("no Android hint for $id")
    }

    /**
     * Bind the engine to persistence. Idempotent — only the first call takes effect, so
     * the launch count isn't bumped twice. @see HelpPrefs.countLaunch
     */
    fun init(context: Context) {
        // The presence of rules marks the engine as started, including a start without init.
        if (rules != null) return
        val prefs = HelpPrefs(context.applicationContext.getSharedPreferences("bradania-prefs", Context.MODE_PRIVATE))
        start(prefs, prefs.countLaunch())
    }

    /**
     * Adopt [store] as the engine's backing state and reset the session state. Hints whose
     * features are already switched on in the preferences count as used.
     */
    internal fun start(store: HintStore, launch: Int, clock: () -> Long = SystemClock::elapsedRealtime) {
        // A store that isn't HelpPrefs leaves helpPrefs null.
        prefs = store as? HelpPrefs
        now = clock
        rules = HintRules(store, clock)
        this.launch = launch
        disabled = store.disabled
        // Session state is cleared before the feature checks below, so featureUsed sees no stale
        // card or offer.
        showing = null
        offered = null
        anchors.clear()
        stylusSeen = false
        // Half of Long.MIN_VALUE keeps now() - lastTouchAt from overflowing: at now() = 1_000 the
        // gap is about 4.6e18, so userBusy is false, while Long.MIN_VALUE itself would wrap
        // negative and read as busy.
        lastTouchAt = Long.MIN_VALUE / 2
        if (AppPrefs.defaultOpenReading) featureUsed(HintId.READING_MODE)
        if (AppPrefs.defaultDualPane) featureUsed(HintId.TWO_PANES)
        if (AppPrefs.stylusOnlyInk) featureUsed(HintId.STYLUS_ONLY)
        if (NotesFolder.isOn) featureUsed(HintId.NOTES_FOLDER)
    }

    /** Whether [id] has been used/seen and never re-shows. */
    fun isDone(id: HintId): Boolean = rules?.isDone(id) ?: true

    /**
     * Feeds the quiet window after a touch from the Activity's dispatch seam.
     * @see HintRules.canShow
     */
    fun noteTouch(event: MotionEvent) {
        // Only the first pointer's tool type decides whether the touch counts as stylus.
        touched(event.getToolType(0) == MotionEvent.TOOL_TYPE_STYLUS)
    }

    /**
     * The [noteTouch] core, with the tool type already extracted so it can be called
     * without a real event. A stylus touch marks [stylusSeen].
     */
    internal fun touched(stylus: Boolean) {
        lastTouchAt = now()
        // stylusSeen goes back to false only in start.
        if (stylus && !stylusSeen) {
            stylusSeen = true
        }
    }

    /**
     * How long an offer stays queued before it is dropped.
     * @see offer
     */
    const val OFFER_TTL_MILLIS = 30_000L

    /** How long after a touch the user counts as busy. */
    const val TOUCH_QUIET_MILLIS = 1_000L

    /** The latest offered hint, waiting for the display tick. */
    private var offered: HintId? = null
    private var offeredAt = 0L

    /**
     * Offer a hint from a panel open/close point. Cheap and idempotent on [id] alone; the
     * display tick evaluates. A newer offer replaces an older one once the older entry is
     * ≥ [OFFER_TTL_MILLIS] old or is itself done.
     */
    fun offer(id: HintId) {
        val rules = rules ?: return
        // A visible hint is not queued again behind itself.
        if (rules.disabled || rules.isDone(id) || showing == id) return
        val t = now()
        val prior = offered
        // A queued offer holds its slot for OFFER_TTL_MILLIS. For example, with A offered at 0, an
        // offer of B at 10_000 is ignored and one at 30_000 replaces it. Re-offering the same id
        // restarts its ttl.
        if (prior == null || prior == id || t - offeredAt >= OFFER_TTL_MILLIS || rules.isDone(prior)) {
            offered = id
            offeredAt = t
        }
    }

    /**
     * Record that [id]'s feature was used; a visible card for it closes and a queued
     * offer for it is dropped.
     */
    fun featureUsed(id: HintId) {
        val rules = rules ?: return
        if (rules.isDone(id)) return
        // A second call returns at the isDone check, so the USED close is logged only once.
        val wasShowing = showing == id
        rules.featureUsed(id)
        if (wasShowing) {
            showing = null
            Analytics.hintClosed(id.key, Analytics.HintClose.USED)
        }
        if (offered == id) offered = null
    }

    /**
     * Dismiss the shown hint [id]. Closing because the feature was used is handled by
     * [featureUsed]; the anchor leaving is handled by [unregister].
     */
    fun close(id: HintId, how: Analytics.HintClose) {
        val rules = rules ?: return
        if (showing != id) return
        rules.closed(id)
        showing = null
        Analytics.hintClosed(id.key, how)
    }

    // ---- anchor registry ----

    /**
     * Anchor tokens per id, in registration order. Several owners may be registered for one
     * id; the first registered one owns the display.
     * @see unregister
     */
    private val anchors = LinkedHashMap<HintId, MutableList<Any>>()

    /**
     * The same token may be added twice. List.remove drops only one copy, so one unregister leaves
     * it registered.
     */
    internal fun register(id: HintId, token: Any) {
        anchors.getOrPut(id) { mutableListOf() }.add(token)
    }

    /**
     * Remove [token] as an anchor of [id]. When the owning (first) anchor leaves while its
     * hint is showing, the hint is withdrawn; other anchors leaving is just bookkeeping.
     */
    internal fun unregister(id: HintId, token: Any) {
        val stack = anchors[id] ?: return
        // Ownership has to be read before the removal, because afterwards the next token becomes
        // first.
        val wasDisplayed = stack.firstOrNull() == token
        stack.remove(token)
        // Dropping the empty list lets tick and isOwner treat the id as having no anchor at all.
        if (stack.isEmpty()) anchors.remove(id)
        if (wasDisplayed && showing == id) {
            rules?.withdrawn(id)
            showing = null
            Analytics.hintClosed(id.key, Analytics.HintClose.WITHDRAWN)
        }
    }

    internal fun isOwner(id: HintId, token: Any): Boolean = anchors[id]?.firstOrNull() == token

    /**
     * The user counts as busy for 1_000 ms. A touch at 5_000 blocks ticks up to 5_999 and frees
     * the one at 6_000.
     */
    fun env(): HintEnv = HintEnv(
        onboardingDone = onboardingDone,
        blockingUi = blockingUi || !windowFocused || signInPageUp,
        userBusy = now() - lastTouchAt < TOUCH_QUIET_MILLIS,
        whatsNewShownThisLaunch = whatsNewShownThisLaunch,
    )

    /**
     * The display surface's tick: expire stale offers and show the offered hint when the
     * rules allow.
     */
    fun tick() {
        // While paused, nothing expires. Offers stay queued, but offer can still replace them once
        // they are past the ttl.
        if (!automatic) return
        val rules = rules ?: return
        val candidate = offered ?: return

        // A done offer, or any offer while hints are off, is dropped
        if (rules.isDone(candidate) || rules.disabled) {
            offered = null
            return
        }
        // Once the offer is past the ttl, it is dropped even if an anchor is present.
        if (now() - offeredAt >= OFFER_TTL_MILLIS) { // expired without showing
            offered = null
            return
        }
        // With no anchor, the offer stays queued and can still expire on a later tick.
        if (anchors[candidate].isNullOrEmpty()) return // no anchor on screen yet

        if (!rules.canShow(candidate, env())) return // an eligible blocked offer waits, inside its ttl
        // The offer is cleared before showing, so a later tick can't show it a second time.
        offered = null
        rules.shown(candidate)
        showing = candidate
        Analytics.hintShown(candidate.key)
    }

    /** Settings toggle for all hints. */
    fun setHintsDisabled(value: Boolean) {
        val rules = rules ?: return
        if (rules.disabled == value) return
        rules.disabled = value
        disabled = value
        // Only turning hints off closes the card, and it is logged as OK after rules.disabled is
        // already set.
        if (value) showing?.let { close(it, Analytics.HintClose.OK) } // turning hints off closes the shown one
        Analytics.hintsToggled(!value)
    }

    /**
     * Reset all tips: clears the engine's memory and turns hints back on if they were off.
     * Hints whose features are switched on in the preferences count as used again.
     */
    fun resetAll() {
        val rules = rules ?: return
        val wasOff = rules.disabled
        rules.resetAll()
        if (wasOff) {
            rules.disabled = false
            disabled = false
        }
        // These call the rules directly, so a visible card or a queued offer for these hints stays
        // as it is.
        if (AppPrefs.defaultOpenReading) rules.featureUsed(HintId.READING_MODE)
        if (AppPrefs.defaultDualPane) rules.featureUsed(HintId.TWO_PANES)
        if (AppPrefs.stylusOnlyInk) rules.featureUsed(HintId.STYLUS_ONLY)
        if (NotesFolder.isOn) rules.featureUsed(HintId.NOTES_FOLDER)
        Analytics.hintsToggled(true)
    }
}

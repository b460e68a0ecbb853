package com.bradania.zotero.help

import com.bradania.zotero.edition.BradaniaEdition
import kotlin.ranges.coerceAtLeast

/**
 * Regeln, wann ein Hinweis erscheinen darf:
 *
 *  - nicht zu viele Angebote auf einmal → [MAX_PER_LAUNCH];
 *  - erst ankommen, dann anbieten → [SETTLE_MILLIS] nach dem Start;
 *  - nie zwei Hinweise auf einmal → [showing];
 *  - nach dem Schließen eine Pause → [GAP_MILLIS];
 *  - wer die Funktion schon nutzt, braucht keinen Hinweis → [featureUsed].
 */
class HintRules(
    private val store: HintStore,
    private val now: () -> Long = System::currentTimeMillis,
) {
    /**
     * Taken once at construction; the settle wait counts from here.
     */
    private val launchedAt = now()
    private var lastClosedAt: Long? = null

    /** Was gerade steht. */
    var showing: HintId? = null
        private set

    /** Seit dem Start gezeigte Hinweise. */
    var shownThisLaunch: Int = 0
        private set

    var disabled: Boolean
        get() = store.disabled
        set(value) { store.disabled = value }

    fun isDone(id: HintId): Boolean = id.key in store.seen

    fun canShow(id: HintId, env: HintEnv): Boolean {
        if (store.disabled || isDone(id)) return false
        if (id.needsLibraryAccount && !BradaniaEdition.current.hasLibraryAccount) return false
        if (!env.onboardingDone || env.blockingUi || env.userBusy || env.whatsNewShownThisLaunch) return false
        // With MAX_PER_LAUNCH at 2, a third hint in the same launch is refused.
        if (showing != null || shownThisLaunch >= MAX_PER_LAUNCH) return false

        val t = now()
        if (t - launchedAt < SETTLE_MILLIS) return false
        // A hint closed at 10 000 ms allows the next one from 70 000 ms.
        lastClosedAt?.let { if (t - it < GAP_MILLIS) return false }
        return true
    }

    /** Stand auf dem Schirm — hakt noch nicht ab (weg-ohne-Geste bleibt ein Angebot). */
    fun shown(id: HintId) {
        showing = id
        shownThisLaunch++
    }

    /**
     * Klappt wieder ein, ohne gelesen worden zu sein: zählt nicht als gezeigt,
     * und die Pause läuft gar nicht erst an.
     */
    fun withdrawn(id: HintId) {
        if (showing != id) return
        showing = null
        // Undoes the count from shown, so a hint folded away unread frees its slot; the count
        // never goes below zero.
        shownThisLaunch = (shownThisLaunch - 1).coerceAtLeast(0)
    }

    /** Geschlossen: gilt als gesehen; war er der aktuelle, beginnt die Pause. */
    fun closed(id: HintId) {
        store.markSeen(id.key)
        if (showing == id) {
            showing = null
            // Only closing the hint on screen starts the gap; closing any other hint just marks it
            // seen.
            lastClosedAt = now()
        }
    }

    /** Die Funktion wurde benutzt — der Hinweis ist damit erledigt. */
    fun featureUsed(id: HintId) {
        // While its hint is showing, using the feature closes it and starts the gap; otherwise the
        // hint is only marked seen.
        if (showing == id) closed(id) else if (!isDone(id)) store.markSeen(id.key)
    }

    fun resetAll() = store.clearSeen()

    companion object {
        /** Höchstens so viele Hinweise pro Start. */
        const val MAX_PER_LAUNCH = 2

        /** Wartezeit nach dem Öffnen — erst ankommen. */
        const val SETTLE_MILLIS = 5_000L

        /** Mindestabstand nach dem Schließen eines Hinweises bis zum nächsten. */
        const val GAP_MILLIS = 60_000L

        /**
         * Ob der Modus-Hinweis angeboten wird: ab dem zweiten Öffnen oder
         * auf einer freien Fläche.
         */
        fun offersReadingModeHint(openCount: Int, onFreeSurface: Boolean): Boolean =
            openCount >= 2 || onFreeSurface
    }
}

/*
 * Checks HintRules with an in-memory store and a clock the test sets through now. The first test
 * walks a timeline: nothing before SETTLE_MILLIS, one hint at a time, the next only a full
 * GAP_MILLIS after a close, and a third refused because two were already shown this launch. The
 * others check each HintEnv flag and the disabled switch, and that a withdrawn hint counts neither
 * as shown nor as done.
 */
package com.bradania.zotero.help

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** When a hint may appear: after settling, one at a time, with a gap, at most two a launch. */
class HintRulesTest {
    private var now = 0L
    private val store = MemoryHintStore()
    /**
     * The lambda reads now on every call, so assigning now moves the rules' clock.
     */
    private val rules = HintRules(store) { now }
    /**
     * All four conditions are clear; the tests copy it with one flag changed.
     */
    private val free = HintEnv(onboardingDone = true, blockingUi = false, userBusy = false, whatsNewShownThisLaunch = false)

    @Test
    fun settleOneAtATimeGapAndLaunchCap() {
        assertFalse(rules.canShow(HintId.SHORTCUTS, free))
        now = HintRules.SETTLE_MILLIS
        assertTrue(rules.canShow(HintId.SHORTCUTS, free))
        rules.shown(HintId.SHORTCUTS)
        assertFalse(rules.canShow(HintId.CITATIONS, free))
        rules.closed(HintId.SHORTCUTS)
        assertTrue(rules.isDone(HintId.SHORTCUTS))
        // One millisecond short of the gap is refused. SHORTCUTS closed at SETTLE_MILLIS, so
        // CITATIONS is allowed from SETTLE_MILLIS + GAP_MILLIS.
        now += HintRules.GAP_MILLIS - 1
        assertFalse(rules.canShow(HintId.CITATIONS, free))
        now += 1
        assertTrue(rules.canShow(HintId.CITATIONS, free))
        rules.shown(HintId.CITATIONS)
        rules.closed(HintId.CITATIONS)
        // Long past any gap, TRY_INK is still refused, since SHORTCUTS and CITATIONS both showed
        // this launch.
        now += 10 * HintRules.GAP_MILLIS
        assertFalse(rules.canShow(HintId.TRY_INK, free))
    }

    @Test
    fun busyBlockingOnboardingAndWhatsNewHoldHintsBack() {
        now = HintRules.SETTLE_MILLIS
        assertFalse(rules.canShow(HintId.SHORTCUTS, free.copy(userBusy = true)))
        assertFalse(rules.canShow(HintId.SHORTCUTS, free.copy(blockingUi = true)))
        assertFalse(rules.canShow(HintId.SHORTCUTS, free.copy(onboardingDone = false)))
        assertFalse(rules.canShow(HintId.SHORTCUTS, free.copy(whatsNewShownThisLaunch = true)))
        rules.disabled = true
        assertFalse(rules.canShow(HintId.SHORTCUTS, free))
    }

    @Test
    fun withdrawnHintFreesItsSlotAndStaysOnOffer() {
        now = HintRules.SETTLE_MILLIS
        rules.shown(HintId.SHORTCUTS)
        rules.withdrawn(HintId.SHORTCUTS)
        // Withdrawing takes back the shown count and leaves the hint on offer.
        assertEquals(0, rules.shownThisLaunch)
        assertFalse(rules.isDone(HintId.SHORTCUTS))
        // No gap runs: the next hint may show at once.
        assertTrue(rules.canShow(HintId.CITATIONS, free))
    }
}

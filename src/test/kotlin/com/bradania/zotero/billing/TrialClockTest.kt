package com.bradania.zotero.billing

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The 14-day trial as BillingStore resolves it from TrialClock: started once, counted down, over. */
// A plain Application until BradaniaApplication is in the build.
@Config(application = Application::class)
@RunWith(RobolectricTestRunner::class)
class TrialClockTest {
    private val day = Entitlements.DAY_MILLIS
    private val start = 1_800_000_000_000L
    private var now = start

    /** The verdict BillingStore.resolve builds when no server or Play answer is in. */
    private fun resolved(): Entitlements {
        val reading = TrialClock.observe()
        return Entitlements(TrialClock.trialStartedAt, false, reading.wasRolledBack, reading.now)
    }

    @Before
    fun setUp() {
        TrialClock.clock = { now }
        TrialClock.init(ApplicationProvider.getApplicationContext())
    }

    @After
    fun tearDown() {
        TrialClock.clock = System::currentTimeMillis
    }

    @Test
    fun startedTrialCountsDownFourteenDaysThenLocks() {
        assertEquals(Entitlements.State.TrialAvailable, resolved().state)
        TrialClock.startTrial()
        assertEquals(Entitlements.State.TrialActive(14), resolved().state)
        assertTrue(resolved().isUnlocked)

        now = start + 1 * day + 1
        assertEquals(13, resolved().trialDaysRemaining)
        // A second start keeps the first one.
        TrialClock.startTrial()
        assertEquals(start, TrialClock.trialStartedAt)

        now = start + 14 * day - 1
        assertEquals(Entitlements.State.TrialActive(1), resolved().state)
        now = start + 14 * day
        assertEquals(Entitlements.State.TrialExpired, resolved().state)
        assertFalse(resolved().isUnlocked)
        // The background work's cached rule locks at the same instant.
        assertTrue(CachedLock.isPositivelyLocked(ApplicationProvider.getApplicationContext(), now))
    }

    @Test
    fun clockSetBackEndsTheTrialInsteadOfStretchingIt() {
        TrialClock.startTrial()
        now = start + 10 * day
        assertEquals(Entitlements.State.TrialActive(4), resolved().state)
        now = start + 2 * day
        assertEquals(Entitlements.State.TrialExpired, resolved().state)
        // Drift under the slack is no rollback; the part day counts as a day.
        now = start + 10 * day - TrialClock.ROLLBACK_SLACK_MILLIS / 2
        assertEquals(Entitlements.State.TrialActive(5), resolved().state)
    }
}

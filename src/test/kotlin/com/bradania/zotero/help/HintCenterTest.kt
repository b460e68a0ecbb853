/*
 * Drives HintCenter by hand with a Compose anchor. The SHORTCUTS hint is offered, and a tick shows
 * it only after the system clock is moved forward by SETTLE_MILLIS. It is then dismissed with OK
 * and found recorded as seen in HelpPrefs. HintCenter is shared global state, so init,
 * onboardingDone and blockingUi are set before anything is offered, so that the rule checks see a
 * free screen. A new start from the same prefs then reports the hint done.
 */
package com.bradania.zotero.help

import android.app.Application
import android.content.Context
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.material3.Text
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import com.bradania.zotero.R
import com.bradania.zotero.ui.AppPrefs
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowSystemClock

/** Hints: offered, shown on their anchor once the rules allow, and never again once closed. */
@Config(application = Application::class)
@RunWith(RobolectricTestRunner::class)
class HintCenterTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    private val app: Application get() = ApplicationProvider.getApplicationContext()

    @Test
    fun offeredHintShowsOnItsAnchorAndStaysClosedAfterOk() {
        AppPrefs.init(app)
        HintCenter.init(app)
        // HintRulesTest shows that unfinished onboarding or blocking UI would each hold a hint
        // back, so both are cleared here.
        HintCenter.onboardingDone = true
        HintCenter.blockingUi = false
        Robolectric.buildActivity(ComponentActivity::class.java).setup().get().setContent {
            HintAnchor(HintId.SHORTCUTS) { Text("anchor") }
        }
        // The anchor is composed before the offer, so the shown hint has somewhere to appear.
        compose.waitForIdle()
        HintCenter.offer(HintId.SHORTCUTS)
        // Nothing is offered in the first seconds after the start.
        HintCenter.tick()
        assertNull(HintCenter.showing)
        // Exactly SETTLE_MILLIS is enough; HintRulesTest allows a hint when now equals
        // SETTLE_MILLIS.
        ShadowSystemClock.advanceBy(Duration.ofMillis(HintRules.SETTLE_MILLIS))
        HintCenter.tick()
        assertEquals(HintId.SHORTCUTS, HintCenter.showing)
        compose.onNodeWithText(app.getString(R.string.hint_shortcuts)).assertExists()

        compose.onNodeWithText(app.getString(R.string.common_ok)).performClick()
        compose.onNodeWithText(app.getString(R.string.hint_shortcuts)).assertDoesNotExist()
        // Seen is kept in the preferences, so a later launch does not offer it again.
        val prefs = HelpPrefs(app.getSharedPreferences(HelpPrefs.FILE, Context.MODE_PRIVATE))
        assertTrue(HintId.SHORTCUTS.key in prefs.seen)
        // Starts again as a later launch from the stored prefs; the hint closed earlier must count
        // as done.
        HintCenter.start(prefs, prefs.countLaunch())
        assertTrue(HintCenter.isDone(HintId.SHORTCUTS))
    }
}

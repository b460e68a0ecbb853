/*
 * Shows HelpSection in a bare ComponentActivity and checks two rows. The icons row opens the
 * legend, and the What's New row shows the latest card's title until Close is pressed. Before each
 * test, Analytics.recorder is replaced with one that collects event names into signals; after the
 * test it is reset to null. Each test therefore also checks which signal its row sent.
 */
package com.bradania.zotero.help

import android.app.Application
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import com.bradania.zotero.R
import com.bradania.zotero.observability.Analytics
import com.bradania.zotero.ui.AppPrefs
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The help part of the settings: the icon legend and What's New on demand. */
// A plain Application until BradaniaApplication is in the build.
@Config(application = Application::class)
@RunWith(RobolectricTestRunner::class)
class HelpSectionTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    /**
     * A getter, so each use reads the current application context.
     */
    private val app: Application get() = ApplicationProvider.getApplicationContext()
    private val signals = mutableListOf<String>()

    @Before
    fun showHelpSection() {
        // AppPrefs is set up before the content and the catalog lookup read it.
        AppPrefs.init(app)
        // Only event names are kept; the second argument is ignored.
        Analytics.recorder = { name, _ -> signals += name }
        Robolectric.buildActivity(ComponentActivity::class.java).setup().get().setContent { HelpSection() }
    }

    @After
    fun unhook() {
        Analytics.recorder = null
    }

    @Test
    fun iconsRowOpensTheLegend() {
        val home = app.getString(R.string.legend_group_home)
        // The legend's home group is absent before the click, so its appearance afterwards shows
        // the row opened the legend.
        compose.onNodeWithText(home).assertDoesNotExist()
        compose.onNodeWithText(app.getString(R.string.help_icons_row)).performClick()
        compose.onNodeWithText(home).assertExists()
        compose.onNodeWithText(app.getString(R.string.home_library_title)).assertExists()
        assertTrue("Help.iconLegendOpened" in signals)
    }

    @Test
    fun whatsNewRowShowsTheLatestCardsUntilClosed() {
        // The expected card comes from the same catalog chosen for the current e-ink setting, so
        // the test follows whichever catalog applies.
        val card = WhatsNew.latest(AndroidWhatsNew.catalogFor(AppPrefs.einkOptimized)).first()
        val title = app.getString(AndroidWhatsNew.titleOf(card))
        compose.onNodeWithText(app.getString(R.string.help_whats_new_row)).performClick()
        compose.onNodeWithText(title).assertExists()
        assertTrue("Help.whatsNewShown" in signals)
        // Close must hide the card again.
        compose.onNodeWithText(app.getString(R.string.common_close)).performClick()
        compose.onNodeWithText(title).assertDoesNotExist()
    }
}

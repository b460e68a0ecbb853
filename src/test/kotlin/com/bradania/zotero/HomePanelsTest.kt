/*
 * Robolectric tests that start MainActivity signed in to the test library, with the Zotero edition
 * forced, onboarding marked done and terms accepted, then drive the home screen through the
 * Compose rule's finders. Each test taps into a panel and waits up to ten seconds for a text that
 * shows it opened; the edition override is cleared after each test.
 */
package com.bradania.zotero

import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import com.bradania.zotero.edition.BradaniaEdition
import com.bradania.zotero.edition.EditionStrings
import com.bradania.zotero.settings.SettingsCategory
import com.bradania.zotero.ui.AppPrefs
import com.bradania.zotero.zotero.TestLibrary
import org.json.JSONObject
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The panels the home screen opens for a signed-in account, as MainActivity joins them. */
@Config(qualifiers = "w320dp-h2000dp")
@RunWith(RobolectricTestRunner::class)
class HomePanelsTest {
    @get:Rule val library = TestLibrary()
    @get:Rule val compose = createEmptyComposeRule()

    private val app get() = library.app

    @Before
    fun setUp() {
        // Set before the activity is built, so the screens it composes and the labels looked up
        // through EditionStrings follow the same edition.
        BradaniaEdition.overrideForTests = BradaniaEdition.ZOTERO
        AppPrefs.init(app)
        AppPrefs.markOnboardingDone()
        AppPrefs.acceptTerms()
        // Built only after the preferences are written, so the activity starts on the home screen
        // rather than the onboarding.
        Robolectric.buildActivity(MainActivity::class.java).setup()
    }

    @After
    fun tearDown() {
        // The override is global, so clearing it keeps it from reaching later tests.
        BradaniaEdition.overrideForTests = null
    }

    /**
     * Compose's waitUntil throws once the 10 000 ms pass without a match, failing the test.
     */
    private fun waitForText(value: String) =
        compose.waitUntil(10_000) { compose.onAllNodesWithText(value).fetchSemanticsNodes().isNotEmpty() }

    @Test
    fun libraryMenuOpensTheThemeSheet() {
        // Created before the library opens, so waiting for its title proves the listing loaded
        // before the menu is used.
        library.server.create(TestLibrary.LIBRARY, JSONObject().put("itemType", "journalArticle").put("title", "Counting Heads"))
        compose.onNodeWithText(app.getString(EditionStrings.resolve(app, R.string.home_library_title))).performClick()
        waitForText("Counting Heads")
        compose.onNodeWithContentDescription(app.getString(R.string.library_more)).performClick()
        compose.onNodeWithText(app.getString(R.string.themes_title)).performClick()
        // No theme yet: the sheet offers to start one.
        waitForText(app.getString(R.string.themes_none))
    }

    @Test
    fun addingAnAccountInSettingsOpensTheSignIn() {
        compose.onNodeWithText(app.getString(R.string.settings_title)).performClick()
        compose.onNodeWithText(app.getString(EditionStrings.resolve(app, SettingsCategory.GENERAL.label))).performClick()
        // Both matchers together pick the clickable row, not just its label, and the row is
        // scrolled into view before the click.
        compose.onNode(hasText(app.getString(R.string.account_add_action)) and hasClickAction()).performScrollTo().performClick()
        waitForText(app.getString(R.string.sync_signin_use_api_key))
    }
}

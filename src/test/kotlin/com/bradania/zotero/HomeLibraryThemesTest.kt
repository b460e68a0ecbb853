package com.bradania.zotero

import android.app.Application
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import com.bradania.zotero.edition.BradaniaEdition
import com.bradania.zotero.edition.EditionStrings
import com.bradania.zotero.stubs.ZoteroApiServer
import com.bradania.zotero.ui.AppPrefs
import com.bradania.zotero.zotero.AccountStore
import com.bradania.zotero.zotero.ZoteroConfig
import com.bradania.zotero.zotero.ZoteroCredentials
import org.json.JSONObject
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The library as the home screen opens it for a signed-in account: its menu's Themes entry. */
@Config(qualifiers = "w320dp-h2000dp")
@RunWith(RobolectricTestRunner::class)
class HomeLibraryThemesTest {
    @get:Rule val compose = createEmptyComposeRule()

    private val app: Application = ApplicationProvider.getApplicationContext()
    private val server = ZoteroApiServer()

    @After
    fun tearDown() {
        BradaniaEdition.overrideForTests = null
        server.close()
        System.clearProperty(ZoteroConfig.API_BASE_PROPERTY)
    }

    private fun waitForText(value: String) =
        compose.waitUntil(10_000) { compose.onAllNodesWithText(value).fetchSemanticsNodes().isNotEmpty() }

    @Test
    fun libraryMenuOpensTheThemeSheet() {
        System.setProperty(ZoteroConfig.API_BASE_PROPERTY, server.baseUrl)
        server.addKey("Key1234567890", userId = "4242", username = "ada")
        server.create("/users/4242", JSONObject().put("itemType", "journalArticle").put("title", "Counting Heads"))
        BradaniaEdition.overrideForTests = BradaniaEdition.ZOTERO
        AppPrefs.init(app)
        AppPrefs.markOnboardingDone()
        AppPrefs.acceptTerms()
        AccountStore.init(app)
        AccountStore.upsert(ZoteroCredentials("Key1234567890", "4242", "ada"))
        Robolectric.buildActivity(MainActivity::class.java).setup()
        compose.onNodeWithText(app.getString(EditionStrings.resolve(app, R.string.home_library_title))).performClick()
        waitForText("Counting Heads")
        compose.onNodeWithContentDescription(app.getString(R.string.library_more)).performClick()
        compose.onNodeWithText(app.getString(R.string.themes_title)).performClick()
        // No theme yet: the sheet offers to start one.
        waitForText(app.getString(R.string.themes_none))
    }
}

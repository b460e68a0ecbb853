package com.bradania.zotero.settings

import android.app.Application
import android.content.Context
import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.lifecycleScope
import com.bradania.zotero.R
import com.bradania.zotero.ui.AppPrefs
import com.bradania.zotero.zotero.AccountSession
import com.bradania.zotero.zotero.AccountStore
import com.bradania.zotero.zotero.TestLibrary
import com.bradania.zotero.zotero.ZoteroClient
import com.bradania.zotero.zotero.ZoteroCredentials
import kotlinx.coroutines.job
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The account section of settings, with the account session MainActivity builds. */
@Config(application = Application::class, qualifiers = "w320dp-h2000dp")
@RunWith(RobolectricTestRunner::class)
class SettingsAccountTest {
    @get:Rule val library = TestLibrary()
    @get:Rule val compose = createEmptyComposeRule()

    private fun text(id: Int, vararg args: Any): String = library.app.getString(id, *args)

    private fun waitForText(value: String) =
        compose.waitUntil(10_000) { compose.onAllNodesWithText(value).fetchSemanticsNodes().isNotEmpty() }

    /** A saved account's row switches to it; signing out drops the active one for the other. */
    @Test
    fun switchesAccountAndSignsOut() {
        val app = library.app
        AppPrefs.init(app)
        // A second saved account, signed in last, so it is the active one.
        library.server.addKey("Key0987654321", "5151", "bob")
        AccountStore.upsert(ZoteroCredentials("Key0987654321", "5151", "bob"))
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        val session = AccountSession(app, activity.lifecycleScope).apply { bindStores() }
        val client = ZoteroClient(app)
        activity.setContent {
            SettingsScreen(mutableStateOf(SettingsCategory.GENERAL), client, session, {}, onClose = {})
        }

        compose.onNodeWithText("ada").performClick()
        waitForText(text(R.string.account_status_switched_to, "ada"))
        assertEquals(TestLibrary.USER, AccountStore.activeId)

        compose.onNode(hasText(text(R.string.settings_sign_out)) and hasClickAction()).performClick()
        compose.onNode(hasText(text(R.string.account_sign_out_confirm_action)) and hasAnyAncestor(isDialog())).performClick()
        waitForText(text(R.string.account_status_signed_out_done))
        // The signed-out account is gone with its key; the other one takes its place.
        assertNull(AccountStore.tokens(TestLibrary.USER))
        assertEquals(listOf("5151"), AccountStore.accounts.map { it.id })
        assertEquals("5151", AccountStore.activeId)
    }

    /** A second account operation started while the first one's leave sync still scans is dropped. */
    @Test
    fun secondOperationDuringLeaveScanIsDropped() {
        val app = library.app
        AppPrefs.init(app)
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        val session = AccountSession(app, activity.lifecycleScope).apply { bindStores() }
        var signIns = 0
        session.onRequestSignIn = { signIns += 1 }

        // The scan reads the account's sync catalog. Holding that file's lock keeps the scan
        // running while the second operation starts, however fast it would be.
        val catalog = app.getSharedPreferences(AccountStore.prefsName("sync_catalog", AccountStore.activeId!!), Context.MODE_PRIVATE)
        synchronized(catalog.javaClass.getDeclaredField("mLock").apply { isAccessible = true }.get(catalog)!!) {
            session.addAccount()
            session.addAccount()
        }
        compose.waitUntil(10_000) {
            shadowOf(Looper.getMainLooper()).idle()
            activity.lifecycleScope.coroutineContext.job.children.none()
        }
        assertEquals(1, signIns)
        assertNull(session.leave)
    }
}

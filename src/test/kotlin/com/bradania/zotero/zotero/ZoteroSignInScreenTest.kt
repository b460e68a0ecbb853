/*
 * Renders ZoteroSignInScreen in a ComponentActivity against TestLibrary's local server, with no
 * account signed in at the start. The test waits until the OAuth route has failed and the retry
 * text shows, switches to API-key entry, types the key with spaces around it and taps sign in. The
 * onSignedIn callback stores the credentials, and the test then checks the active account, its key
 * and its display name.
 */
package com.bradania.zotero.zotero

import android.content.ComponentName
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import com.bradania.zotero.R
import com.bradania.zotero.observability.Analytics
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** Signing in on the sign-in screen, against the replacement library server. */
@Config(application = android.app.Application::class)
@RunWith(RobolectricTestRunner::class)
class ZoteroSignInScreenTest {
    private val library = TestLibrary(signedIn = false)
    private val compose = createAndroidComposeRule<ComponentActivity>()

    /**
     * The library rule is outer, so the server and its properties are in place before the compose
     * rule starts the activity, and they are removed only after that activity ends.
     */
    @get:Rule val rules: RuleChain = RuleChain.outerRule(library).around(compose)

    init {
        // The compose rule hosts the screen in a plain ComponentActivity, which the manifest doesn't declare.
        val app = ApplicationProvider.getApplicationContext<android.app.Application>()
        shadowOf(app.packageManager).addActivityIfNotPresent(ComponentName(app, ComponentActivity::class.java))
    }

    /** The OAuth route stops at the refusing relay; the pasted API key signs in and becomes the active account. */
    @Test
    fun apiKeySignsInWhenTheWebRouteFails() {
        val app = library.app
        compose.setContent {
            ZoteroSignInScreen(
                origin = Analytics.SignInOrigin.ACCOUNT,
                onSignedIn = { credentials, _, _ -> AccountStore.upsert(credentials) },
                onCancel = { _, _, _ -> },
            )
        }
        // The retry text shows only once the web route has failed at the relay.
        compose.waitUntil(10_000) { compose.onAllNodes(hasText(app.getString(R.string.sync_signin_retry))).fetchSemanticsNodes().isNotEmpty() }
        // onFirst, because this label can match more than one node.
        compose.onAllNodesWithText(app.getString(R.string.sync_signin_use_api_key)).onFirst().performClick()
        // The stray spaces show that the key is trimmed before it is checked.
        compose.onNode(hasSetTextAction()).performTextInput(" ${TestLibrary.KEY} ")
        compose.onNodeWithText(app.getString(R.string.api_key_sign_in)).performClick()
        // The AccountStore.upsert call in onSignedIn is what makes USER the active account.
        compose.waitUntil(10_000) { AccountStore.activeId == TestLibrary.USER }
        assertEquals(TestLibrary.KEY, AccountStore.tokens(TestLibrary.USER)?.apiKey)
        assertEquals("ada", AccountStore.active?.displayName)
    }
}

/*
 * Opens a password-protected DOCX in the manuscript column and checks that the password prompt
 * leads to the document's text. The file is written encrypted with a known password, wrapped in a
 * ManuscriptPreview, and shown in a bare Robolectric activity. Between UI steps the test waits on
 * the preview's own state rather than on the UI, since the file opens in the background.
 */
package com.bradania.zotero.manuscript

import android.app.Application
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.unit.dp
import androidx.test.core.app.ApplicationProvider
import com.bradania.zotero.R
import com.bradania.zotero.companion.ManuscriptFiles
import com.bradania.zotero.companion.ManuscriptFormat
import com.bradania.zotero.companion.ManuscriptPreview
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

// A plain Application until BradaniaApplication is in the build.
@Config(application = Application::class)
@RunWith(RobolectricTestRunner::class)
class ManuscriptColumnTest {
    @get:Rule val compose = createEmptyComposeRule()
    @get:Rule val folder = TemporaryFolder()

    @Test
    fun asksForThePasswordThenShowsParagraphsAndTable() {
        val file = folder.newFile("locked.docx").apply { writeBytes(ManuscriptFiles.agileDocx(ManuscriptFiles.docx(), "s3cret")) }
        val preview = ManuscriptPreview(FileManuscriptFile(file), ManuscriptFormat.DOCX)
        Robolectric.buildActivity(ComponentActivity::class.java).setup().get().setContent {
            ManuscriptColumn(preview, 360.dp, onPickAnother = {}, onClose = {})
        }
        // waitUntil fails the test if the preview has not reached PROTECTED within 5 seconds.
        compose.waitUntil(5_000) { preview.state == ManuscriptPreview.State.PROTECTED }
        // onNode requires exactly one match, so the password field must be the only text-input
        // node on screen.
        compose.onNode(hasSetTextAction()).performTextInput("s3cret")
        // The button label comes from resources, so the test follows any change to the string.
        val open = ApplicationProvider.getApplicationContext<Application>().getString(R.string.manuscript_protected_open)
        compose.onNodeWithText(open).performClick()
        compose.waitUntil(5_000) { preview.state == ManuscriptPreview.State.CURRENT }
        // These texts can only appear after decryption succeeded and the preview reached CURRENT.
        compose.onNodeWithText("We measured it.").assertIsDisplayed()
        compose.onNodeWithText("c").assertIsDisplayed()
    }
}

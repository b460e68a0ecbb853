package com.bradania.zotero.widget

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import com.bradania.zotero.export.NotesLink
import com.bradania.zotero.library.ReadingStateStore
import com.bradania.zotero.reader.OpenDocumentsSession
import com.bradania.zotero.reader.OpenPaper
import com.bradania.zotero.ui.AppPrefs
import com.bradania.zotero.zotero.AccountStore
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The continue-reading widget's feed lists the last papers read, each with the link that opens it. */
@Config(application = Application::class)
@RunWith(RobolectricTestRunner::class)
class ContinueReadingFeedTest {
    private val app: Application = ApplicationProvider.getApplicationContext()

    @Test
    fun theFeedShowsTheLastPapersNewestFirstAndOpensOne() {
        AppPrefs.init(app)
        AccountStore.init(app)
        ContinueReadingFeedWriter.install(app)
        ReadingStateStore.bind(app, AccountStore.activeIdOrAnonymous)
        val papers = listOf("older" to "Counting Heads", "newer" to "Reading in Margins").map { (id, title) ->
            OpenPaper(File(app.filesDir, "$id.pdf"), id, null, title).also { OpenDocumentsSession.add(it) }
        }
        ReadingStateStore.recordOpen("older")
        Thread.sleep(5)
        ReadingStateStore.recordOpen("newer")
        ReadingStateStore.recordPosition("newer", 3, 10)

        ContinueReadingFeedWriter.flush()
        // What the widget shows while composed: the feed the writer last wrote.
        val deadline = System.currentTimeMillis() + 10_000
        while ((ContinueReadingFeedWriter.written.value?.size ?: 0) < 2 && System.currentTimeMillis() < deadline) Thread.sleep(20)

        val feed = ContinueReadingFeedWriter.written.value!!
        assertEquals(listOf("Reading in Margins", "Counting Heads"), feed.map { it.title })
        assertEquals(4 to 10, feed.first().page to feed.first().pageCount)
        // A tap views this link in MainActivity: the paper, at the page the row shows, from the widget.
        assertEquals(NotesLink.url("newer", papers[1].fileId, null, 3, null, "widget"), feed.first().link)
    }
}

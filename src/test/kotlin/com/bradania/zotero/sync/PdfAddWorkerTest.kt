package com.bradania.zotero.sync

import androidx.work.Configuration
import androidx.work.WorkInfo
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import com.bradania.zotero.zotero.TestLibrary
import com.bradania.zotero.zotero.ZoteroClient
import java.io.File
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Adding a PDF to the library through the background add, against the replacement library server. */
@Config(application = android.app.Application::class)
@RunWith(RobolectricTestRunner::class)
class PdfAddWorkerTest {
    @get:Rule val library = TestLibrary()
    private val app get() = library.app

    @Before fun workManager() {
        WorkManagerTestInitHelper.initializeTestWorkManager(app, Configuration.Builder().setExecutor(SynchronousExecutor()).build())
    }

    /** The staged PDF becomes a parent item with its PDF attachment on the server, and the local copy of it; its pending record awaits the question. */
    @Test
    fun addsAStagedPdf() = runBlocking {
        val bytes = "%PDF-1.7 a new paper".toByteArray()
        val staged = File(PdfAddPipeline.stagingDir(app), "staged.pdf").apply { parentFile!!.mkdirs(); writeBytes(bytes) }
        val id = PdfAddWorker.enqueue(app, staged, "A New Paper.pdf", null, TestLibrary.USER, System.currentTimeMillis())!!
        val info = PdfAddWorker.infoFlow(app).first { infos -> infos.any { it.id == id && it.state.isFinished } }.single { it.id == id }
        assertEquals(WorkInfo.State.SUCCEEDED, info.state)

        val created = PdfAddWorker.decodeCreated(info.outputData.getString(PdfAddWorker.KEY_CREATED))!!
        val parent = library.server.item(TestLibrary.LIBRARY, created.id)!!
        assertEquals("A New Paper", parent.getString("title"))
        assertEquals(created.id, library.server.item(TestLibrary.LIBRARY, created.fileId)!!.getString("parentItem"))
        assertArrayEquals(bytes, library.server.file(TestLibrary.LIBRARY, created.fileId))
        assertArrayEquals(bytes, ZoteroClient(app).cachedFilePath(created.fileId).readBytes())
        // The record stays, naming the new item and its attachment, until the library's question is answered.
        val pending = PendingAddStore(app, TestLibrary.USER).pending!!
        assertEquals(created.id to created.fileId, pending.id to pending.attachmentKey)
    }
}

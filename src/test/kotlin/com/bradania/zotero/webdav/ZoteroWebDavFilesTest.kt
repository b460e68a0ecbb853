package com.bradania.zotero.webdav

import android.app.Application
import com.bradania.zotero.stubs.WebDavServer
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Attachment files on a WebDAV server, through the app's WebDAV client, against the replacement server. */
@Config(application = Application::class)
@RunWith(RobolectricTestRunner::class)
class ZoteroWebDavFilesTest {
    @get:Rule val tmp = TemporaryFolder()
    private val server = WebDavServer("ada", "secret")

    @After fun stop() = server.close()

    private fun client(password: String = "secret") = WebDavClient(
        (ServerUrl.parse(ServerUrl.Scheme.HTTP, server.baseUrl) as ServerUrl.Parse.Ok).server,
        WebDavCredentials("ada", password),
    )

    private fun pdf(text: String) = tmp.newFile("$text.pdf").apply { writeBytes("%PDF-1.4 $text".toByteArray()) }

    /** A PDF goes up as the attachment's zip and .prop, and comes back down checked against its md5. */
    @Test
    fun uploadedPdfComesBackThroughTheZip() = runBlocking {
        val client = client()
        client.mkcol(client.server.zoteroRoot)
        val files = ZoteroWebDavFiles(client, tmp.newFolder("work"))
        val paper = pdf("paper")
        val stored = files.upload("ABCD2345", paper, "paper.pdf", 1_700_000_000_000L) as ZoteroWebDavFiles.Upload.Stored
        assertNotNull(server.file("/dav/zotero/ABCD2345.zip"))
        assertTrue(String(server.file("/dav/zotero/ABCD2345.prop")!!).contains(stored.md5))

        val destination = File(tmp.root, "cache/ABCD2345.pdf")
        val fetched = files.download("ABCD2345", "paper.pdf", stored.md5, destination)
        assertEquals(ZoteroWebDavFiles.Match.ITEM, (fetched as ZoteroWebDavFiles.Download.Stored).matched)
        assertArrayEquals(paper.readBytes(), destination.readBytes())
    }

    /** A replace over another device's file is a conflict, and an attachment never uploaded is not on the server. */
    @Test
    fun conflictsAndMissingFiles() = runBlocking {
        val client = client()
        client.mkcol(client.server.zoteroRoot)
        val files = ZoteroWebDavFiles(client, tmp.newFolder("work"))
        files.upload("ABCD2345", pdf("theirs"), "paper.pdf", 1L)
        val replaced = files.upload("ABCD2345", pdf("mine"), "paper.pdf", 2L, replacing = ZoteroWebDavFiles.Replacing("0".repeat(32)))
        assertTrue(replaced is ZoteroWebDavFiles.Upload.Conflict)
        assertEquals(ZoteroWebDavFiles.Download.NotOnServer, files.download("EFGH2345", "x.pdf", null, File(tmp.root, "x.pdf")))
    }

    /** A wrong password is refused as an auth error. */
    @Test(expected = WebDavError.Auth::class)
    fun wrongPasswordIsAnAuthError(): Unit = runBlocking {
        client("nope").mkcol(client().server.zoteroRoot)
        Unit
    }
}

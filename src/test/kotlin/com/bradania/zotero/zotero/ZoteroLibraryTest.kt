/*
 * Drives ZoteroClient against the local library server that TestLibrary starts with user 4242
 * signed in. Items are created straight on the server with the item helper, then read back through
 * the client, and the server's own records are checked after the client writes. The tests cover
 * how items map to documents, organizing items together with the change report since a version,
 * and version conflicts on patches.
 */
package com.bradania.zotero.zotero

import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The library as ZoteroClient reads and changes it on the replacement library server. */
@Config(application = android.app.Application::class)
@RunWith(RobolectricTestRunner::class)
class ZoteroLibraryTest {
    /**
     * With the default arguments the rule signs in USER before each test and closes the server
     * after it.
     */
    @get:Rule val library = TestLibrary()
    private val server get() = library.server

    /**
     * Puts itemType first and then each pair as a JSON field; the result is the item key that
     * server.create returns.
     */
    private fun item(type: String, vararg fields: Pair<String, Any>) =
        server.create(TestLibrary.LIBRARY, JSONObject().put("itemType", type).apply { fields.forEach { (k, v) -> put(k, v) } })

    /** A paper with its PDF, a standalone PDF and a note list as two documents, with their metadata and file. */
    @Test
    fun listsTheLibrary() = runBlocking {
        // The DOI is stored as a URL, and the listing is expected to give back only the bare
        // 10.1/x.
        val paper = item(
            "journalArticle", "title" to "On Things", "date" to "2021-03-01", "DOI" to "https://doi.org/10.1/x",
            "creators" to JSONArray().put(JSONObject().put("creatorType", "author").put("firstName", "Ada").put("lastName", "King")),
        )
        // Child attachment with a stored file, so the paper's fileId is this key and inZfs is
        // true.
        val pdf = item("attachment", "parentItem" to paper, "linkMode" to "imported_file", "contentType" to "application/pdf", "filename" to "things.pdf")
        server.storeFile(TestLibrary.LIBRARY, pdf, "%PDF-1.4 things".toByteArray())
        // With no parentItem the PDF is top-level and is listed as a document of its own.
        val loose = item("attachment", "linkMode" to "imported_file", "contentType" to "application/pdf", "filename" to "loose.pdf", "title" to "Loose")
        item("note", "note" to "<p>a note</p>")

        val client = ZoteroClient(library.app)
        val listing = client.documents(null)
        assertEquals(setOf(paper, loose), listing.documents.map { it.id }.toSet())
        val doc = listing.documents.first { it.id == paper }
        assertEquals(listOf("On Things", "King, Ada", "10.1/x", pdf), listOf(doc.title, doc.authors, doc.doi, doc.fileId))
        assertEquals(true, doc.inZfs)
        assertTrue(listing.documents.first { it.id == loose }.isStandalonePdf)
        assertEquals(client.libraryVersion(null), listing.libraryVersion)
        // The census counts 3 top-level items: paper, loose PDF and note; the child attachment is
        // not counted.
        assertEquals(3, client.census(null).topLevelItems)
    }

    /** Filing, trashing and deleting reach the server, and the change round since a version reports them. */
    @Test
    fun organizesAndReportsChanges() = runBlocking {
        val kept = item("book", "title" to "Kept")
        val dropped = item("book", "title" to "Dropped")
        val client = ZoteroClient(library.app)
        // Taken before any change, so catalogChanges(before) covers the folder and the delete.
        val before = client.libraryVersion(null)

        val folder = client.createFolder("Reading", null, null)
        client.addDocumentToFolder(folder.id, kept, null)
        client.moveToTrash(dropped, null)
        assertEquals(listOf(kept), client.documents(null).documents.map { it.id })
        assertEquals(listOf(dropped), client.trashedDocuments(null).map { it.id })
        assertEquals(listOf(folder.id), client.documents(null).memberships.keys.toList())

        client.deleteItemPermanently(dropped, null)
        val changes = client.catalogChanges(before, null)
        // The folder created above counts as a collection change.
        assertTrue(changes.collectionsChanged)
        assertEquals(setOf(dropped), changes.deletedItemKeys)
    }

    /** A write against a stale version is refused as a conflict; the retrying patch reads again and lands. */
    @Test
    fun staleWritesConflictAndRetriesLand() = runBlocking {
        val paper = item("book", "title" to "Old")
        val client = ZoteroClient(library.app)
        // The first patch moves the item past this version, so the second patch with the same
        // version is refused.
        val stale = client.fetchItem(paper, null).version
        client.patchItem(paper, JSONObject().put("title", "Newer"), stale, null)
        val refused = runCatching { client.patchItem(paper, JSONObject().put("title", "Lost"), stale, null) }.exceptionOrNull()
        assertTrue(refused is ZoteroConflictException)
        // Year 2020 is stored as the date string "2020", and "Ada King" becomes a creator with
        // lastName King.
        client.updateDocumentMetadata(paper, "Newest", listOf("Ada King"), 2020, null)
        val data = server.item(TestLibrary.LIBRARY, paper)!!
        assertEquals("Newest" to "2020", data.getString("title") to data.getString("date"))
        assertEquals("King", data.getJSONArray("creators").getJSONObject(0).getString("lastName"))
    }
}

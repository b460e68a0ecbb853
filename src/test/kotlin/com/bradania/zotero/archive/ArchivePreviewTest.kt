/*
 * Builds an annotation document through BradaniaCore with two sticky notes, deletes one, and packs
 * it with a header and an empty ink document into archive bytes. ArchiveFile then reads those
 * bytes back, and the test checks what its preview reports and which ink bytes it returns.
 */
package com.bradania.zotero.archive

import android.app.Application
import com.bradania.zotero.core.BradaniaCore
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** An exported paper archive read back for the import preview ([ArchiveFile]), as the reader shows it before importing. */
@Config(application = Application::class)
@RunWith(RobolectricTestRunner::class)
class ArchivePreviewTest {
    @Test
    fun theArchiveOfAPaperPreviewsItsLiveNotesAndItsInk() {
        var doc = BradaniaCore.annotationsEmpty("paper")
        // Both notes get the same single position on page 1. Because of the list order, "deleted"
        // is the second annotation added.
        for (text in listOf("kept", "deleted")) doc = BradaniaCore.annotationsAdd(doc, JSONObject().put("kind", "sticky_note")
            .put("text", text).put("positions", JSONArray().put(JSONObject().put("page", 1)
                .put("top_left", JSONObject().put("x", 10).put("y", 20)).put("bottom_right", JSONObject().put("x", 30).put("y", 0))))
            .toString().toByteArray())
        // The id comes from the serialized document, taking index 1 as the second note added.
        val deleted = JSONObject(String(doc)).getJSONArray("annotations").getJSONObject(1).getString("id")
        doc = BradaniaCore.annotationsDelete(doc, JSONObject().put("localId", deleted).toString().toByteArray())
        // The filehash is an empty string here, and the preview checks below expect it to read
        // back as null.
        val header = JSONObject().put("title", "A Paper").put("zoteroItemKey", "ITEM0001").put("zoteroFilehash", "")
        val archive = BradaniaCore.archiveMake(doc, header.toString().toByteArray(), BradaniaCore.inkEmpty("paper"))

        val preview = ArchiveFile.header(archive)
        // The fileId comes from the annotation document, while the title and documentId come from
        // the header's title and zoteroItemKey.
        assertEquals(listOf("paper", "A Paper", "ITEM0001"), listOf(preview.fileId, preview.title, preview.documentId))
        assertEquals(null, preview.filehash)
        // Only the surviving note is counted (1 of the 2 added). hasInk is true even though the
        // ink document holds no strokes.
        assertEquals(1 to true, preview.annotationCount to preview.hasInk)
        assertEquals("paper", JSONObject(String(ArchiveFile.inkBytes(archive))).getString("fileId"))
    }
}

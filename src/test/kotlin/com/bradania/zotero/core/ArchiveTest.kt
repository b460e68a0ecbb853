/*
 * Builds an archive from a synced document, its paper metadata and an empty ink document, and
 * checks the archive header. It then applies the archive to a fresh document twice, once unbound
 * and once bound, to see which remote state survives. Every argument and every result passes as
 * JSON text in bytes.
 */
package com.bradania.zotero.core

import android.app.Application
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** A paper's archive made and applied through the core, as the exporters and importers call it. */
@Config(application = Application::class)
@RunWith(RobolectricTestRunner::class)
class ArchiveTest {
    private fun json(o: Any) = o.toString().toByteArray()

    @Test
    fun anArchiveRoundTripsIntoAnotherDocument() {
        // A sticky note on page 1, the one row the archive will carry.
        val note = BradaniaCore.annotationsAdd(BradaniaCore.annotationsEmpty("paper"), json(JSONObject()
            .put("kind", "sticky_note").put("actorDisplayName", "A").put("text", "see page 4")
            .put("positions", JSONArray().put(JSONObject().put("page", 1)
                .put("top_left", JSONObject().put("x", 10.0).put("y", 20.0))
                .put("bottom_right", JSONObject().put("x", 30.0).put("y", 0.0))))))
        val id = JSONObject(String(note)).getJSONArray("annotations").getJSONObject(0).getString("id")
        // Marking the row synced gives it a remote key, which the archive can then keep or drop.
        val synced = JSONObject(String(BradaniaCore.syncApply(note, json(JSONObject().put("op", "markSynced")
            .put("localId", id).put("remoteId", "KEY00001"))))).getString("doc").toByteArray()
        val ink = BradaniaCore.inkEmpty("paper")
        // The metadata's title and item key come back in the header beside the annotations and the
        // ink, whose fileId is the paper's.
        val archive = BradaniaCore.archiveMake(synced, json(JSONObject().put("title", "A Paper").put("zoteroItemKey", "ITEM0001")), ink)
        val header = JSONObject(String(archive))
        assertEquals(1, header.getInt("schemaVersion"))
        assertEquals("A Paper", header.getString("title"))
        assertEquals("ITEM0001", header.getString("zoteroItemKey"))
        assertEquals(1, header.getJSONArray("annotations").length())
        assertEquals("paper", header.getJSONObject("neutralInk").getString("fileId"))

        // Unbound, the row is new to the server; bound, it keeps its remote key.
        val unbound = JSONObject(String(BradaniaCore.archiveApply(BradaniaCore.annotationsEmpty("other"), archive,
            json(JSONObject().put("bindToZotero", false))))).getJSONArray("annotations").getJSONObject(0)
        // The row lands in a document for another paper with its text intact.
        assertEquals("see page 4", unbound.getString("text"))
        assertFalse(unbound.has("mendeleyId"))
        assertEquals("create", unbound.getString("pendingOp"))
        val bound = JSONObject(String(BradaniaCore.archiveApply(BradaniaCore.annotationsEmpty("other"), archive,
            json(JSONObject().put("bindToZotero", true))))).getJSONArray("annotations").getJSONObject(0)
        assertEquals("KEY00001", bound.getString("mendeleyId"))
        // Bytes that are no archive give null rather than a document.
        assertNull(BradaniaCore.archiveApply(synced, "{}".toByteArray(), json(JSONObject())) as ByteArray?)
    }
}

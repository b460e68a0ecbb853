/*
 * Checks how the core translates between the annotation document and the library server's item
 * JSON, and what the sync round decides. oneHighlight builds the shared starting document. The
 * tests mark it synced with syncApply, edit it locally, and feed in server listings shaped as key,
 * version and data, to see pushes, conflicts and planned deletes.
 */
package com.bradania.zotero.core

import android.app.Application
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The library server's wire and the sync round, through the core. */
@Config(application = Application::class)
@RunWith(RobolectricTestRunner::class)
class LibraryWireTest {
    private fun json(o: Any) = o.toString().toByteArray()
    private fun obj(bytes: ByteArray) = JSONObject(String(bytes))

    /**
     * One highlight on page 4 with colour 0x5f, 0xb2, 0x36, returned with the id the core
     * assigned.
     */
    private fun oneHighlight(): Pair<ByteArray, String> {
        val doc = BradaniaCore.annotationsAdd(BradaniaCore.annotationsEmpty("paper"), json(JSONObject()
            .put("kind", "highlight").put("actorDisplayName", "A").put("text", "the quoted text")
            .put("color", JSONObject().put("r", 0x5f).put("g", 0xb2).put("b", 0x36))
            .put("positions", JSONArray().put(JSONObject().put("page", 4)
                .put("top_left", JSONObject().put("x", 50.0).put("y", 700.0))
                .put("bottom_right", JSONObject().put("x", 250.0).put("y", 688.0))))))
        return doc to obj(doc).getJSONArray("annotations").getJSONObject(0).getString("id")
    }

    @Test
    fun aCreateBodyCarriesTheAnnotationsFields() {
        val (doc, id) = oneHighlight()
        // An unsynced row is listed as a pending create.
        val pushes = JSONArray(String(BradaniaCore.syncPendingPushes(doc)))
        assertEquals("create", pushes.getJSONObject(0).getString("op"))
        val body = obj(BradaniaCore.syncCreateBody(doc, json(JSONObject().put("localId", id).put("parentItem", "ATTACH01"))))
        assertEquals("annotation", body.getString("itemType"))
        assertEquals("ATTACH01", body.getString("parentItem"))
        assertEquals("highlight", body.getString("annotationType"))
        assertEquals("the quoted text", body.getString("annotationText"))
        // The three colour components become one lower-case hex string.
        assertEquals("#5fb236", body.getString("annotationColor"))
        val position = JSONObject(body.getString("annotationPosition"))
        // Page 4 goes out as the 0-based pageIndex 3.
        assertEquals(3, position.getInt("pageIndex"))
        // The rect lists x and the lower y, then x and the higher y: top_left (50, 700) and
        // bottom_right (250, 688) give [50,688,250,700].
        assertEquals("[50,688,250,700]", position.getJSONArray("rects").getJSONArray(0).toString())
    }

    @Test
    fun aPulledItemDecodesAndARemoteEditMeetingALocalOneIsAConflict() {
        val (doc, id) = oneHighlight()
        // Once synced at version 3, the row owes no pushes.
        val synced = obj(BradaniaCore.syncApply(doc, json(JSONObject().put("op", "markSynced").put("localId", id)
            .put("remoteId", "KEY00001").put("version", 3)))).getString("doc").toByteArray()
        assertEquals(0, JSONArray(String(BradaniaCore.syncPendingPushes(synced))).length())
        // A text edit on a highlight lands in its comment, which now differs from the server's.
        val edited = BradaniaCore.annotationsUpdateText(synced, json(JSONObject().put("localId", id).put("text", "mine")))
        // The server's version 5 of the same key carries a different comment, theirs.
        val listing = JSONArray().put(JSONObject().put("key", "KEY00001").put("version", 5).put("data", JSONObject()
            .put("annotationType", "highlight").put("annotationText", "the quoted text").put("annotationComment", "theirs")
            .put("annotationColor", "#5fb236")
            .put("annotationPosition", "{\"pageIndex\":3,\"rects\":[[50,688,250,700]]}")))
        val remotes = BradaniaCore.zoteroAnnotationsDecode(json(listing))
        val remote = JSONArray(String(remotes)).getJSONObject(0)
        // Decoding maps pageIndex 3 back to page 4.
        assertEquals(4, remote.getJSONArray("positions").getJSONObject(0).getInt("page"))
        val merged = obj(BradaniaCore.syncMergeRemote(edited, remotes))
        // Both sides changed the row since version 3, so the merge counts one conflict and marks
        // the row.
        assertEquals(1, merged.getInt("conflicts"))
        val row = JSONObject(merged.getString("doc")).getJSONArray("annotations").getJSONObject(0)
        assertEquals("conflict", row.getString("pendingOp"))
        // keepRemote takes the server's fields from the decoded listing and leaves nothing owed.
        val kept = BradaniaCore.annotationsResolve(merged.getString("doc").toByteArray(),
            json(JSONObject().put("localId", id).put("choice", "keepRemote")), remotes)
        val resolved = obj(kept).getJSONArray("annotations").getJSONObject(0)
        assertEquals("theirs", resolved.getString("comment"))
        assertEquals("none", resolved.getString("pendingOp"))
    }

    @Test
    fun anItemGoneFromTheServerIsDeletedHereUnlessEditedHere() {
        val (doc, id) = oneHighlight()
        val synced = obj(BradaniaCore.syncApply(doc, json(JSONObject().put("op", "markSynced").put("localId", id)
            .put("remoteId", "KEY00001")))).getString("doc").toByteArray()
        // An empty server listing plans the synced, unedited row for deletion here.
        val plan = obj(BradaniaCore.syncPlanDeletes(synced, "[]".toByteArray()))
        assertEquals(id, plan.getJSONArray("deleted").getString(0))
        val edited = BradaniaCore.annotationsUpdateText(synced, json(JSONObject().put("localId", id).put("text", "mine")))
        // With a local edit pending, the same absence is reported as a conflict instead.
        assertEquals(id, obj(BradaniaCore.syncPlanDeletes(edited, "[]".toByteArray())).getJSONArray("conflicts").getString(0))
    }

    @Test
    fun inkItemsRoundTripThroughTheirWireForm() {
        // zoteroInkWrite builds item data for one ink path at page index 2, and the listing then
        // wraps it as a server item.
        val item = obj(BradaniaCore.zoteroInkWrite(json(JSONObject().put("parentItem", "ATTACH01").put("pageIndex", 2)
            .put("paths", JSONArray().put(JSONArray(listOf(1.0, 2.0, 3.0, 4.0)))).put("width", 1.5).put("colorHex", "#ff0000"))))
        val listing = JSONArray().put(JSONObject().put("key", "INK00001").put("version", 7).put("data", item))
        val decoded = JSONArray(String(BradaniaCore.zoteroInkDecode(json(listing)))).getJSONObject(0)
        assertEquals(2, decoded.getInt("pageIndex"))
        assertEquals("#ff0000", decoded.getString("colorHex"))
        assertEquals(4, decoded.getJSONArray("paths").getJSONArray(0).length())
        // Ink items are not annotations of the document.
        assertEquals(0, JSONArray(String(BradaniaCore.zoteroAnnotationsDecode(json(listing)))).length())
        // The patch built from a page index, a path list and a width carries annotationPosition.
        assertTrue(obj(BradaniaCore.zoteroInkPatch(json(JSONObject().put("pageIndex", 2).put("paths", JSONArray()).put("width", 1.0))))
            .has("annotationPosition"))
    }
}

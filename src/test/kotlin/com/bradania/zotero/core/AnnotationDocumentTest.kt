/*
 * Drives BradaniaCore's annotation document as its callers do, passing documents and params as
 * JSON text in bytes and parsing each result back with org.json. Each test starts from
 * annotationsEmpty plus one highlight. It then threads each returned document into the next call,
 * so a step sees only what earlier steps produced. Robolectric runs the class so that Android's
 * org.json classes behave on the JVM.
 */
package com.bradania.zotero.core

import android.app.Application
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The annotation document through the core, with the params its callers send. */
@Config(application = Application::class)
@RunWith(RobolectricTestRunner::class)
class AnnotationDocumentTest {
    private fun json(o: JSONObject) = o.toString().toByteArray()
    /**
     * Reparses the document on every call and reads rows by index from its annotations array.
     */
    private fun rows(doc: ByteArray) = JSONObject(String(doc)).getJSONArray("annotations")
    /**
     * first throws NoSuchElementException when no row has the id, so a missing row fails the test
     * here rather than at an assert.
     */
    private fun row(doc: ByteArray, id: String) = (0 until rows(doc).length()).map { rows(doc).getJSONObject(it) }.first { it.getString("id") == id }

    /** A highlight as AnnotationSidecarStore.addAnnotation describes it. */
    private fun highlight(doc: ByteArray): ByteArray = BradaniaCore.annotationsAdd(doc, json(JSONObject()
        .put("kind", "highlight")
        .put("positions", JSONArray().put(JSONObject()
            .put("bottom_right", JSONObject().put("x", 300.0).put("y", 690.0)).put("page", 2)
            .put("top_left", JSONObject().put("x", 72.0).put("y", 702.0))))
        .put("actorDisplayName", "Android (test)").put("text", "marked words")
        .put("color", JSONObject().put("r", 255).put("g", 212).put("b", 0))))

    @Test
    fun anAddedAnnotationIsThereOnLoad() {
        val added = highlight(BradaniaCore.annotationsEmpty("paper"))
        val loaded = BradaniaCore.annotationsLoad(added)
        val row = rows(loaded).getJSONObject(0)
        assertEquals("highlight", row.getString("kind"))
        assertEquals("marked words", row.getString("text"))
        assertEquals(255, row.getJSONObject("color").getInt("r"))
        assertEquals(2, row.getJSONArray("positions").getJSONObject(0).getInt("page"))
        // A row that has never been synced owes a create.
        assertEquals("create", row.getString("pendingOp"))
        // Loading is stable, so a stored document reads back byte for byte.
        assertTrue(loaded.contentEquals(BradaniaCore.annotationsLoad(loaded)))
        // Bytes that are no annotation document read as undecodable, for the sidecar to set aside.
        assertNull(BradaniaCore.annotationsLoad("{\"annotations\":[1]}".toByteArray()) as ByteArray?)
    }

    @Test
    fun deleteIsRecordedAndRestoredFromHistory() {
        val added = highlight(BradaniaCore.annotationsEmpty("paper"))
        // The core assigns the id; the tests never choose one.
        val id = rows(added).getJSONObject(0).getString("id")
        val deleted = BradaniaCore.annotationsDelete(added, json(JSONObject().put("localId", id).put("actorDisplayName", "A")))
        // Deletion keeps the row and stamps it with tombstonedAt, which is why row still finds it.
        assertTrue(row(deleted, id).has("tombstonedAt"))
        // Never pushed, so nothing is owed for it.
        assertEquals("none", row(deleted, id).getString("pendingOp"))
        val log = JSONObject(String(deleted)).getJSONArray("changeLog")
        // The deletion is the last change-log entry; restore works from its id and its before
        // state.
        val entry = log.getJSONObject(log.length() - 1)
        assertEquals("deleted", entry.getString("action"))
        assertTrue(entry.has("before"))
        val restored = BradaniaCore.annotationsRestore(deleted, json(JSONObject().put("entryId", entry.getString("id")).put("actorDisplayName", "A")))
        assertFalse(row(restored, id).has("tombstonedAt"))
        assertEquals("marked words", row(restored, id).getString("text"))
    }

    @Test
    fun editsOfASyncedRowOwePushesAndUnknownEntriesAreRefused() {
        val added = highlight(BradaniaCore.annotationsEmpty("paper"))
        val id = rows(added).getJSONObject(0).getString("id")
        // syncApply answers with a wrapper whose doc field holds the new document as a string,
        // re-encoded to bytes here.
        val synced = JSONObject(String(BradaniaCore.syncApply(added, json(JSONObject().put("op", "markSynced").put("localId", id).put("remoteId", "ABCD2345")))))
            .getString("doc").toByteArray()
        // markSynced clears the pending create.
        assertEquals("none", row(synced, id).getString("pendingOp"))
        val edited = BradaniaCore.annotationsUpdateText(synced, json(JSONObject().put("localId", id).put("actorDisplayName", "A").put("text", "a note")))
        // A highlight's note is its comment.
        assertEquals("a note", row(edited, id).getString("comment"))
        // Once the row is synced, an edit owes an update rather than a create.
        assertEquals("update", row(edited, id).getString("pendingOp"))
        // An edit that changes nothing hands the document back as it was.
        assertTrue(synced.contentEquals(BradaniaCore.annotationsSetColor(synced, json(JSONObject().put("localId", id)
            .put("color", JSONObject().put("r", 255).put("g", 212).put("b", 0))))))
        // An unknown entry id throws, and runCatching keeps the exception so its message can be
        // checked.
        val failure = runCatching { BradaniaCore.annotationsRestore(edited, json(JSONObject().put("entryId", "nope"))) }
        assertEquals("restore failed", failure.exceptionOrNull()?.message)
    }

    @Test
    fun revertUndoesAnEditAndRenameMovesTheId() {
        val before = highlight(BradaniaCore.annotationsEmpty("paper"))
        val id = rows(before).getJSONObject(0).getString("id")
        // Moving puts the row's first position on page 3, away from the highlight's page 2.
        val moved = BradaniaCore.annotationsMoveSticky(before, json(JSONObject().put("localId", id).put("page", 3).put("x", 10.0).put("y", 20.0)))
        assertEquals(3, row(moved, id).getJSONArray("positions").getJSONObject(0).getInt("page"))
        // Revert takes the current document and the earlier one; with the undo action the row is
        // back on page 2.
        val reverted = BradaniaCore.annotationsRevert(moved, before, json(JSONObject().put("action", "undo").put("actorDisplayName", "A")))
        assertEquals(2, row(reverted, id).getJSONArray("positions").getJSONObject(0).getInt("page"))
        // Renames are from/to pairs. Afterwards the row answers to the new id, and row would throw
        // if no row had it.
        val renamed = BradaniaCore.annotationsRename(reverted, json(JSONObject().put("renames", JSONArray().put(JSONObject().put("from", id).put("to", "fresh")))))
        assertNotNull(row(renamed, "fresh"))
    }
}

/*
 * Builds an annotations document through BradaniaCore with three rows anchored to blocks of
 * oldText, describes a new file whose one block p7 carries the same fingerprint, and asks
 * AnchorReanchoring.plan which rows move. The plan's wire JSON is applied by the core, and the
 * rows are read back to check the moved row's positions, anchor and change-log entry. The document
 * is a JSON ByteArray; each core call returns a new one that must replace the old, hence the var.
 */
package com.bradania.zotero.annotations

import android.app.Application
import com.bradania.zotero.core.BradaniaCore
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/**
 * Re-anchoring after the paper's file changed, as the reader runs it: the document's anchor
 * subjects, [AnchorReanchoring.plan] against the new structure, and the plan's wire form applied
 * by the core.
 */
@Config(application = Application::class)
@RunWith(RobolectricTestRunner::class)
class ReanchorTest {
    private val oldText = "We study graph neural networks on citation data."

    /** A row of [kind] anchored to block [block] of content "old", quoting [quote]. */
    private fun add(doc: ByteArray, kind: String, block: String, fingerprint: ULong?, quote: String, sha1: String = "old"): ByteArray {
        // A quote missing from oldText gives indexOf -1, coerced to 0; "graph neural networks"
        // starts at 9.
        val start = oldText.indexOf(quote).coerceAtLeast(0)
        val range = AnchorTextRange(start, quote.length)
        // The anchor carries block id, fingerprint (null for none), section path, range, a quote
        // without context and the source content sha1.
        val anchor = StructuralAnchor(block, fingerprint, listOf("Introduction"), range, AnchorQuote(quote, "", ""), sha1)
        // Every row starts on page 1 with top 700; the last check relies on this for the rows not
        // moved.
        val position = AnnotationPosition(72.0, 700.0, 300.0, 688.0, 1)
        return BradaniaCore.annotationsAdd(doc, JSONObject().put("kind", kind).put("actorDisplayName", "A").put("text", quote)
            .put("positions", JSONArray().put(position.toWireJson())).put("anchor", anchor.toWireJson()).toString().toByteArray())
    }

    /**
     * Rows are returned in the order the document lists them.
     */
    private fun rows(doc: ByteArray) = JSONObject(String(doc)).getJSONArray("annotations").let { a -> (0 until a.length()).map { a.getJSONObject(it) } }

    @Test
    fun aHighlightFollowsItsBlockIntoTheNewFileAndAVanishedOneIsReported() = runBlocking {
        var doc = BradaniaCore.annotationsEmpty("paper")
        doc = add(doc, "highlight", "b1", 42uL, "graph neural networks")
        doc = add(doc, "sticky_note", "gone", null, "words no longer there")
        // Its sha1 is already "new", the content the plan targets; the plan counts one row as
        // skipped and this one is neither moved nor unresolved.
        doc = add(doc, "underline", "b1", 42uL, "citation data", sha1 = "new")
        // The destructuring relies on rows staying in insertion order.
        val (moved, vanished, current) = rows(doc).map { it.getString("id") }

        // The new file: the paragraph moved to page 2 under another id, same fingerprint.
        val newText = "Introduction. $oldText"
        // The "Introduction. " prefix is 14 characters, so the quote moves from offset 9 to 23;
        // quads name page 2 counted from 1, while lineMap's pageIndex 1 counts from 0.
        val block = JSONObject().put("id", "p7").put("kind", "paragraph").put("text", newText)
            .put("quads", JSONArray().put(AnnotationPosition(72.0, 500.0, 540.0, 488.0, 2).toWireJson()))
            .put("lineMap", JSONArray().put(JSONObject().put("pageIndex", 1).put("pdfStartIndex", 0)
                .put("utf16Length", newText.length).put("blockTextOffset", 0)))
            .put("sectionPath", JSONArray().put("Introduction"))
        // The ast goes in as a JSON string, not an object, and p7's fingerprint "42" is a string
        // matching 42uL.
        val envelope = JSONObject().put("ast", JSONObject().put("blocks", JSONArray().put(block)).toString())
            .put("blockFingerprints", JSONObject().put("p7", "42"))
        // One glyph rect per character range, as the page would give it.
        val rects = AnchorReanchoring.SelectionRects { page, chars ->
            listOf(AnnotationPosition(72.0 + chars.first, 500.0, 72.0 + chars.last + 1, 488.0, page + 1))
        }

        val subjects = AnchorSubject.parseAll(BradaniaCore.annotationsAnchors(doc))
        // "new" is the new file's content sha1, compared with each anchor's.
        val plan = AnchorReanchoring.plan(subjects, AnchorDocument.fromEnvelope(envelope.toString()), "new", rects)
        assertEquals(listOf(moved), plan.moves.map { it.localId })
        assertEquals(AnchorConfidence.FINGERPRINT, plan.moves.single().confidence)
        assertEquals(listOf(vanished), plan.unresolved)
        assertEquals(1, plan.skipped)

        // "Reader" is the actor name the change log records for the update.
        doc = BradaniaCore.annotationsReanchor(doc, plan.toWireJson("Reader").toString().toByteArray())
        val row = rows(doc).first { it.getString("id") == moved }
        val start = newText.indexOf("graph neural networks")
        // With start 23 the stub rects give x from 72 + 23 = 95 to 72 + 43 + 1 = 116 on page 2.
        assertEquals(AnnotationPosition(72.0 + start, 500.0, 72.0 + start + 21, 488.0, 2), parsePositions(row.getJSONArray("positions")).single())
        val anchor = StructuralAnchor.fromWireJson(row.getJSONObject("anchor"))!!
        // The anchor now names block p7 and the new content.
        assertEquals("p7" to "new", anchor.blockID to anchor.sourceContentSha1)
        assertEquals(AnchorTextRange(start, 21), anchor.range)
        // The reanchor appends its entry at the end of the change log.
        val logged = JSONObject(String(doc)).getJSONArray("changeLog").let { it.getJSONObject(it.length() - 1) }
        assertEquals(listOf("updated", moved, "Reader"), listOf(logged.getString("action"), logged.getString("localId"), logged.getString("actorDisplayName")))
        // The others are left where they were.
        for (id in listOf(vanished, current)) assertEquals(700.0, parsePositions(rows(doc).first { it.getString("id") == id }.getJSONArray("positions")).single().topLeftY, 0.0)
    }
}

/*
 * Exercises the ink document through BradaniaCore: adding and erasing strokes, merging two copies,
 * content stamps and schema checks, reading strokes kept in buckets, and strokes tied to notes.
 * The helpers stroke and ids build and read strokes. Every other call hands JSON bytes to the core
 * and inspects the JSON it returns.
 */
package com.bradania.zotero.core

import android.app.Application
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The ink document through the core, with the params InkSidecarStore and the sync round send. */
@Config(application = Application::class)
@RunWith(RobolectricTestRunner::class)
class InkDocumentTest {
    /**
     * A two-point pen stroke on the given page, with x setting where it lies; the core assigns its
     * id.
     */
    private fun stroke(doc: ByteArray, page: Int, x: Double): ByteArray = BradaniaCore.inkAddStroke(doc, JSONObject()
        .put("pageIndex", page).put("tool", "pen").put("color", "#ff0000ff").put("width", 2.0)
        .put("points", JSONArray().put(JSONObject().put("x", x).put("y", 5.0).put("t", 0.0).put("p", 0.5))
            .put(JSONObject().put("x", x + 9).put("y", 6.0).put("t", 0.1).put("p", 0.5)))
        .toString().toByteArray())

    private fun ids(doc: ByteArray): Set<String> {
        // Collects stroke ids across all pages of the pdf array; a document without that array
        // gives the empty set.
        val pages = JSONObject(String(doc)).optJSONArray("pdf") ?: return emptySet()
        return (0 until pages.length()).flatMap { p ->
            val strokes = pages.getJSONObject(p).getJSONArray("strokes")
            (0 until strokes.length()).map { strokes.getJSONObject(it).getString("id") }
        }.toSet()
    }

    @Test
    fun aMergeKeepsBothSidesStrokes() {
        val base = BradaniaCore.inkEmpty("paper")
        // Both sides start from the same empty base and add one stroke each, on pages 0 and 1.
        val here = stroke(base, 0, 10.0)
        val there = stroke(base, 1, 40.0)
        val merged = BradaniaCore.mergeInk(here, there)
        assertEquals(ids(here) + ids(there), ids(merged))
        assertEquals(2, ids(merged).size)
        // Merging again changes nothing.
        assertEquals(ids(merged), ids(BradaniaCore.mergeInkRound(merged, there)))
    }

    @Test
    fun idsAreUlidsOfNow() {
        // Crockford base 32: 26 characters drawn from the digits and the capitals without I, L, O
        // and U.
        val crockford = Regex("[0-9A-HJKMNP-TV-Z]{26}")
        for (id in ids(stroke(BradaniaCore.inkEmpty("paper"), 0, 1.0)) + BradaniaCore.ulid()) {
            assertTrue(id, crockford.matches(id))
            // The first 10 characters are the time in milliseconds, base 32, most significant
            // first: "0000000010" gives 32.
            val millis = id.take(10).fold(0L) { acc, c -> acc * 32 + "0123456789ABCDEFGHJKMNPQRSTVWXYZ".indexOf(c) }
            // An id counts as made now if its time is within a minute of the clock.
            assertTrue(Math.abs(millis - System.currentTimeMillis()) < 60_000)
        }
    }

    @Test
    fun anErasedStrokeStaysErasedThroughAMerge() {
        val drawn = stroke(BradaniaCore.inkEmpty("paper"), 0, 10.0)
        val id = ids(drawn).single()
        val erased = BradaniaCore.inkRemoveStroke(drawn, JSONObject().put("strokeId", id).toString().toByteArray())
        assertTrue(ids(erased).isEmpty())
        // Merging the erased copy with one that still holds the stroke keeps it erased, so the
        // erasure wins over the stroke on the other side.
        assertTrue(ids(BradaniaCore.mergeInk(erased, drawn)).isEmpty())
        // inkSameContent answers with JSON, and here the two copies differ in content.
        val rule = JSONObject(String(BradaniaCore.inkSameContent(erased, drawn)))
        assertEquals(false, rule.getBoolean("sameContent"))
    }

    @Test
    fun stampsAreOnlyChangedByContentAndNewerSchemasAreUnreadable() {
        val drawn = stroke(BradaniaCore.inkEmpty("paper"), 0, 10.0)
        val card = "{\"madeAt\":\"2026-01-01T00:00:00Z\",\"passages\":[]}".toByteArray()
        // The card is passed as raw JSON bytes, not wrapped in a params object.
        val carded = BradaniaCore.inkSetPaperCard(drawn, card)
        // The same card again leaves the bytes as they were.
        assertTrue(carded.contentEquals(BradaniaCore.inkSetPaperCard(carded, card)))
        assertTrue(JSONObject(String(BradaniaCore.inkSameContent(carded, carded))).getBoolean("sameContent"))
        // inkSchema reports the schema this core writes. A document one schema above it loads as
        // null, as does text that is not JSON.
        val current = JSONObject(String(BradaniaCore.inkSchema())).getInt("currentSchema")
        assertNull(BradaniaCore.inkLoad("{\"schema\":${current + 1}}".toByteArray()) as ByteArray?)
        assertNull(BradaniaCore.inkLoad("not json".toByteArray()) as ByteArray?)
    }

    @Test
    fun readingStrokesAndNoteInkKeepTheirBuckets() {
        val doc = BradaniaCore.inkEmpty("paper")
        // A reading stroke goes into the bucket it names. Its identity arrives as a JSON string
        // and is stored as an object, which getJSONObject then reads.
        val reading = BradaniaCore.inkAddReadingStroke(doc, JSONObject().put("bucket", 42L)
            .put("identity", "{\"blockID\":\"b1\"}").put("space", "text").put("tool", "pen").put("color", "#000000ff")
            .put("width", 1.0).put("points", JSONArray()).toString().toByteArray())
        val bucket = JSONObject(String(reading)).getJSONArray("reading").getJSONObject(0)
        assertEquals(42L, bucket.getLong("bucket"))
        assertEquals("b1", bucket.getJSONObject("identity").getString("blockID"))
        // Note strokes are set per note. The second call names the note REMOTE1 and lists local:r1
        // in from.
        val noted = BradaniaCore.inkSetNoteStrokes(reading, JSONObject().put("note", "local:r1")
            .put("strokes", JSONArray().put(JSONObject().put("id", "S1").put("points", JSONArray())))
            .put("erased", JSONArray()).put("from", JSONArray()).toString().toByteArray())
        val moved = BradaniaCore.inkSetNoteStrokes(noted, JSONObject().put("note", "REMOTE1").put("strokes", JSONArray())
            .put("erased", JSONArray()).put("from", JSONArray().put("local:r1")).toString().toByteArray())
        // The strokes are moved, not copied: one note entry remains, under REMOTE1.
        val notes = JSONObject(String(moved)).getJSONArray("notes")
        assertEquals("REMOTE1", notes.getJSONObject(0).getString("note"))
        assertEquals(1, notes.length())
    }
}

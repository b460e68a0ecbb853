package com.bradania.zotero.reading

import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.style.BaselineShift
import androidx.compose.ui.unit.em
import org.json.JSONArray

/**
 * Pure data + text/styling helpers for superscript/subscript in reading text.
 *
 * Runs are read from the dump's JSON, filtered against the block text and its
 * inline math, and rendered as a smaller glyph raised or lowered by a
 * per-renderer [Shift].
 *
 * A mark may be glued to its neighbours: a whitespace on a glued side is
 * replaced by [GLUED], so the mark stays on screen while reading as one word
 * with the text next to it. A space that isn't on a glued side stays a space.
 */
object ReadingScripts {

    /** Replaces the whitespace on a glued side of a mark: WORD JOINER (U+2060). */
    const val GLUED: Char = '\u2060'

    /** Glyph scale of a mark relative to body text. */
    const val SIZE_RATIO = 0.7f

    /**
     * Reads `scripts` runs off the dump, dropping any run that can't apply
     * (missing or negative offset, empty length, or an unknown kind).
     */
    fun parse(array: JSONArray?): List<ScriptRun> {
        if (array == null) return emptyList()
        val out = ArrayList<ScriptRun>(array.length())
        for (i in 0 until array.length()) {
            val obj = array.optJSONObject(i) ?: continue
            // -1 stands for a missing offset, so the check below drops the run.
            val start = obj.optInt("blockTextOffset", -1)
            val length = obj.optInt("utf16Length", 0)
            // An unknown or missing kind skips the run before any other field is checked.
            val superscript = when (obj.optString("kind")) {
                "sup" -> true
                "sub" -> false
                else -> continue
            }
            // Only sign and size are checked here; the bound against the block text is left to
            // usable.
            if (start < 0 || length <= 0) continue
            out.add(
                ScriptRun(
                    start,
                    length,
                    superscript,
                    obj.optBoolean("gluedBefore", false),
                    obj.optBoolean("gluedAfter", false),
                ),
            )
        }
        return out
    }

    /** Usable runs to style a block: inside the text, clear of math spans. */
    fun usable(runs: List<ScriptRun>, textLength: Int, math: List<InlineMathSpan>): List<ScriptRun> =
        runs.filter { run ->
            run.start >= 0 && run.length > 0 && run.end <= textLength &&
                math.none { span -> span.start < run.end && run.start < span.end }
        }

    /**
     * The text as RENDERED: a whitespace directly before a mark glued before,
     * or directly after a mark glued after, becomes [GLUED]. Returns [text]
     * itself when nothing changes.
     */
    fun shownText(text: String, runs: List<ScriptRun>): String {
        // Copied only on the first actual replacement, so an unchanged text comes back as the same
        // instance.
        var chars: CharArray? = null
        fun glue(index: Int) {
            // A glued side at either edge of the text has no neighbour to replace.
            if (index < 0 || index >= text.length) return
            if (!text[index].isWhitespace()) return
            // One char is replaced by one char, so the length is kept and run offsets stay valid
            // on the shown text.
            val out = chars ?: text.toCharArray().also { chars = it }
            out[index] = GLUED
        }
        for (run in runs) {
            if (run.gluedBefore) glue(run.start - 1)
            if (run.gluedAfter) glue(run.end)
        }
        return chars?.let { String(it) } ?: text
    }

    /** Visual extents for the native AnnotatedString builder. */
    fun style(run: ScriptRun, shift: Shift): SpanStyle = SpanStyle(
        fontSize = SIZE_RATIO.em,
        baselineShift = if (run.superscript) shift.rise else shift.drop,
    )

    /** Baseline shifts for [style]; Android and Skia text rendering use different values. */
    class Shift private constructor(val rise: BaselineShift, val drop: BaselineShift) {
        companion object {
            /**
             * Positive multipliers raise a superscript, negative ones lower a subscript.
             */
            val ANDROID = Shift(rise = BaselineShift(0.3f), drop = BaselineShift(-0.075f))

            val SKIA = Shift(rise = BaselineShift(0.58f), drop = BaselineShift(-0.15f))
        }
    }

}

package com.bradania.zotero.export

/**
 * The bounded block Bradania writes into a note under the merge strategy. Everything
 * outside the begin/end markers is left untouched; a second export finds the markers
 * and replaces only the block between them.
 *
 * The begin tag carries the id in key=value form, followed by a render hint that is
 * never parsed back.
 */
object NotesRegion {
    const val BEGIN = "<!-- bradania:begin"
    const val END = "<!-- bradania:end -->"

    private val beginLine = Regex("<!-- bradania:begin id=(\\S+)[^\\n]*-->")

    /** The region id of an existing, complete region — null if absent or if the end
     *  marker is missing (then the caller must refuse the merge rather than guess where
     *  the region ends). */
    fun idOf(text: String): String? {
        val m = beginLine.find(text) ?: return null
        if (text.indexOf(END, m.range.last) < 0) return null
        return m.groupValues[1]
    }

    /** A begin-marker line for [id] carrying [hint] as an unparsed render hint. */
    fun begin(
        id: String,
        hint: String,
    ): String {
        val safe = hint.replace("--", "").replace("\n", " ")
        return "$BEGIN id=$id $safe -->"
    }

    /**
     * Merge [body] into [existing] under [id]/[hint], or create a fresh region block
     * (prepending [head]) when there is no existing text. Returns null when [existing]
     * has no begin marker or no matching end — the caller must not write.
     */
    fun merged(
        existing: String?,
        id: String,
        hint: String,
        body: String,
        head: String = "",
    ): String? {
        val block = "${begin(id, hint)}\n${body.trimEnd(*charArrayOf())}\n$END"
        if (existing == null) return head + block + "\n"
        val m = beginLine.find(existing) ?: return null
        val end = existing.indexOf(END, m.range.last)
        if (end < 0) return null
        return existing.substring(0, m.range.first) + block + existing.substring(end + END.length)
    }
}

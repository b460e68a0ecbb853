package com.bradania.zotero.pdf

/**
 * One PDFium page object as reported by the native probe. [FORM] objects
 * carry their nested objects as [children], so a page parses into a tree.
 */
data class SoftDarkPageObject(
    val type: Int,
    val flags: Int,
    /** Object bounds. */
    val bounds: SoftDarkBox,
    /** Clip rect, null when the object has no [CLIP] flag. */
    val clip: SoftDarkBox? = null,
    val children: List<SoftDarkPageObject> = emptyList(),
) {
    /**
     * Infix `and` binds tighter than `!=`, so each of these tests a single bit of flags.
     */
    val fills: Boolean get() = flags and FILL != 0
    val strokes: Boolean get() = flags and STROKE != 0
    val fillIsChromatic: Boolean get() = flags and FILL_CHROMATIC != 0
    val strokeIsChromatic: Boolean get() = flags and STROKE_CHROMATIC != 0
    val hasCurve: Boolean get() = flags and CURVE != 0

    companion object {
        // Object types and flag bits as emitted by the native code.
        const val TEXT = 1
        const val PATH = 2
        const val IMAGE = 3
        const val SHADING = 4
        const val FORM = 5

        const val FILL = 1
        const val STROKE = 2
        const val FILL_CHROMATIC = 4
        const val STROKE_CHROMATIC = 8
        const val CURVE = 16
        const val CLIP = 32

        /** Floats per object in the native stream. */
        const val STRIDE = 11

        /**
         * Parses the flat 11-floats-per-object stream into a tree:
         *   [type, level, flags, bounds (4 floats), clip (4 floats)]
         * The clip floats are only used when [CLIP] is set in flags. An
         * object's parent is the open [FORM] at the given nesting level.
         * If the stream jumps levels, the gap is filled with the nearest
         * open ancestor (or the form itself) rather than corrupting the tree.
         * Trailing floats short of a full object are ignored.
         */
        fun parse(raw: FloatArray): List<SoftDarkPageObject> {
            // Children are collected on mutable builders first, because a form's children arrive
            // after the form itself.
            class Builder(val type: Int, val flags: Int,
                          val bounds: SoftDarkBox, val clip: SoftDarkBox?) {
                val children = ArrayList<Builder>()
                fun build(): SoftDarkPageObject = SoftDarkPageObject(type, flags, bounds, clip,
                    children.map { it.build() })
            }
            val roots = ArrayList<Builder>()
            val stack = ArrayList<Builder>() // pushed open FORM ancestors
            var i = 0
            // Only whole objects are read: 25 floats give two objects, and the last 3 floats are
            // ignored.
            while (i + STRIDE <= raw.size) {
                val type = raw[i].toInt()
                // A negative level is treated as 0, so the object becomes a root.
                val level = raw[i + 1].toInt().coerceAtLeast(0)
                val flags = raw[i + 2].toInt()
                val bounds = SoftDarkBox(raw[i + 3], raw[i + 4], raw[i + 5], raw[i + 6])
                // The four clip floats are always present in the stream but are read only when
                // CLIP is set.
                val clip = if (flags and CLIP != 0) {
                    SoftDarkBox(raw[i + 7], raw[i + 8], raw[i + 9], raw[i + 10])
                } else null
                i += STRIDE
                val node = Builder(type, flags, bounds, clip)
                // Pop to this object's ancestry (stack depth == level for an
                // object's parent == enclosing open forms).
                while (stack.size > level) stack.removeAt(stack.size - 1)
                // With no open form, the object goes to the top-level list.
                val parent = if (stack.isEmpty()) roots else stack.last().children
                parent.add(node)
                if (type == FORM) {
                    // Open this form's slot so its children can attach. If the
                    // stream jumped levels (malformed), fill the gap with the
                    // nearest ancestor (or this node) — never a null hole.
                    while (stack.size < level) stack.add(stack.lastOrNull() ?: node)
                    // Pushed last, so objects at level + 1 find this form at the top of the stack.
                    stack.add(node)
                }
            }
            return roots.map { it.build() }
        }
    }
}

package com.bradania.zotero.core

import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * A page's glyphs as decoded from the native glyph buffer: origin, baseline,
 * advance, size, font, character code and traits of every glyph.
 * Length = [count].
 */
class CorePageGlyphs(
    val page: Int,
    /**
     * 9 reals per glyph (glyph index i at [i*9 .. i*9+8]):
     *   x, y        — origin
     *   dx, dy      — baseline direction
     *   advance
     *   size
     *   font        — index into [fonts]
     *   code        — character code
     *   traits      — see the flag constants below
     */
    val values: DoubleArray,
    val fonts: List<CoreFont>,
    /** 4 reals per rule. */
    val rules: DoubleArray,
    /** 4 reals per picture. */
    val pictures: DoubleArray,
    /** Whether the buffer's flags mark this page as truncated. */
    val truncated: Boolean,
    /** The page's artifacts; empty unless attached with [withArtifacts]. */
    val artifacts: List<CoreArtifact> = emptyList(),
    /** The page's [CoreAssembledLines], when attached with [withLines]. */
    val lines: CoreAssembledLines? = null,
) {
    /** Number of glyphs in [values]. */
    val count: Int get() = values.size / STRIDE

    /** A copy with [artifacts] attached. */
    fun withArtifacts(artifacts: List<CoreArtifact>): CorePageGlyphs =
        CorePageGlyphs(page, values, fonts, rules, pictures, truncated, artifacts, lines)

    /**
     * A copy with [lines] attached; the artifacts already attached are kept.
     */
    fun withLines(lines: CoreAssembledLines): CorePageGlyphs =
        CorePageGlyphs(page, values, fonts, rules, pictures, truncated, artifacts, lines)

    /**
     * The [CoreArtifact.Kind] of the artifact containing glyph [i], or null
     * when the glyph is not marked [ARTIFACT] or no artifact contains it.
     */
    fun artifactKind(i: Int): CoreArtifact.Kind? {
        // Only glyphs carrying the ARTIFACT trait are looked up, so an unmarked glyph gets null
        // even when an artifact's range covers it.
        if (!has(i, ARTIFACT)) return null
        // When artifacts overlap, the first one in the list that contains the glyph decides the
        // kind.
        return artifacts.firstOrNull { it.contains(i) }?.kind
    }

    companion object {
        private const val MAGIC: Int = 0x31475052  // "RPG1", little-endian on the wire
        /**
         * The header is eight little-endian ints at offsets 0 to 28: magic, page, flags, glyph
         * count, stride, font count, rule count and picture count.
         */
        private const val HEADER: Int = 32

        /** Reals per glyph. */
        const val STRIDE: Int = 9

        // Trait flags stored in each glyph's traits value.
        const val INVISIBLE: Int = 0x1

        const val IN_FORM: Int = 0x2

        const val BLANK: Int = 0x8

        const val GUESSED_PLACE: Int = 0x10

        const val CLIPPED_AWAY: Int = 0x4

        const val CLIP_ONLY: Int = 0x40

        const val ARTIFACT: Int = 0x80

        const val REPLACED: Int = 0x20

        fun decode(bytes: ByteArray): CorePageGlyphs {
            // Checked before any header read, so a short buffer fails with this message rather
            // than an index error.
            require(bytes.size >= HEADER) { "glyph buffer of ${bytes.size} bytes" }
            val buffer = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN)
            require(buffer.getInt(0) == MAGIC) { "not a glyph buffer" }
            val page = buffer.getInt(4)
            val flags = buffer.getInt(8)
            val glyphCount = buffer.getInt(12)
            val stride = buffer.getInt(16)
            val fontCount = buffer.getInt(20)
            val ruleCount = buffer.getInt(24)
            val pictureCount = buffer.getInt(28)
            require(stride == STRIDE) { "$stride values a glyph" }
            // Negative counts are rejected before the size sum, so they cannot shrink the required
            // length.
            require(glyphCount >= 0 && fontCount >= 0 && ruleCount >= 0 && pictureCount >= 0) { "negative count" }

            // Summed in Long so large counts cannot overflow Int. For example, 10 glyphs, 1 rule,
            // no pictures and 2 fonts need 32 + 8 × (90 + 4 + 4) + 2 = 818 bytes. Each name's
            // length prefix and bytes are checked later, one font at a time.
            val needed = HEADER.toLong() +
                8L * (glyphCount.toLong() * STRIDE + (ruleCount.toLong() + pictureCount) * 4L + 2L * fontCount) +
                fontCount
            require(needed <= bytes.size) { "glyph buffer cut short" }

            buffer.position(HEADER)
            // The double view starts at the current position and does not move it, so the position
            // is advanced by hand, 8 bytes per real. The view takes the buffer's little-endian
            // order.
            fun reals(n: Int): DoubleArray {
                val out = DoubleArray(n)
                buffer.asDoubleBuffer().get(out)
                buffer.position(buffer.position() + 8 * n)
                return out
            }

            // Sections follow in this order: glyphs, rules, pictures, two sizes per font, one
            // italic byte per font, then the names.
            val values = reals(glyphCount * STRIDE)
            val rules = reals(ruleCount * 4)
            val pictures = reals(pictureCount * 4)
            val sizes = reals(fontCount * 2)
            // Only a byte of exactly 1 counts as italic.
            val italic = BooleanArray(fontCount) { buffer.get().toInt() == 1 }

            val fonts = ArrayList<CoreFont>()
            for (index in 0 until fontCount) {
                require(buffer.remaining() >= 4) { "glyph buffer cut short" }
                val nameLength = buffer.getInt()
                // The length is bounded by the bytes that remain, so the name cannot read past the
                // end. A length of 0 gives an empty name.
                require(nameLength in 0..buffer.remaining()) { "font name of $nameLength bytes" }
                val name = String(bytes, buffer.position(), nameLength, Charsets.UTF_8)
                buffer.position(buffer.position() + nameLength)
                fonts.add(CoreFont(name, sizes[index * 2], sizes[index * 2 + 1], italic[index]))
            }
            // The buffer must be used up exactly, so trailing bytes are rejected.
            require(!buffer.hasRemaining()) { "${buffer.remaining()} bytes past the glyph buffer's end" }

            return CorePageGlyphs(
                page = page,
                values = values,
                fonts = fonts,
                rules = rules,
                pictures = pictures,
                truncated = (flags and 1) != 0,
            )
        }
    }

    // Accessors over the flat value stream.
    fun originX(i: Int): Double = values[i * STRIDE]
    fun originY(i: Int): Double = values[i * STRIDE + 1]
    fun baselineDx(i: Int): Double = values[i * STRIDE + 2]
    fun baselineDy(i: Int): Double = values[i * STRIDE + 3]
    fun advance(i: Int): Double = values[i * STRIDE + 4]
    fun size(i: Int): Double = values[i * STRIDE + 5]
    /**
     * Font, code and traits are stored as reals and truncated toward zero.
     */
    fun font(i: Int): Int = values[i * STRIDE + 6].toInt()
    fun code(i: Int): Long = values[i * STRIDE + 7].toLong()
    fun traits(i: Int): Int = values[i * STRIDE + 8].toInt()

    fun has(i: Int, trait: Int): Boolean = (traits(i) and trait) != 0
    /**
     * Empty when the glyph's font index falls outside [fonts].
     */
    fun fontName(i: Int): String = fonts.getOrNull(font(i))?.name ?: ""
}

package com.bradania.zotero.core

import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * A page's assembled lines, read out of a packed little-endian buffer.
 *
 * The buffer holds a 24-byte header of six ints (magic, page, flags, line
 * count, entry count, bytes per line), then 64 bytes a line (four ints:
 * first entry, entry count, direction, flags; then six doubles: baseline,
 * size, minX, minY, maxX, maxY), then one int per entry.
 */
class CoreAssembledLines private constructor(
    /** The page these lines are from. */
    val page: Int,
    /** Whether bit 0 of the header's flags was set. */
    val truncated: Boolean,
    private val heads: IntArray,
    private val reals: DoubleArray,
    private val entries: IntArray,
) {
    val count: Int get() = heads.size / HEAD

    /** Line [line]'s glyphs, in the order they were laid. */
    fun glyphs(line: Int): IntArray {
        // Throws for a line outside 0 until count. The result is a copy, so changing it leaves
        // these lines unchanged.
        val first = heads[line * HEAD]
        return entries.copyOfRange(first, first + heads[line * HEAD + 1])
    }

    fun direction(line: Int): Int = heads[line * HEAD + 2]
    fun flags(line: Int): Int = heads[line * HEAD + 3]

    fun has(line: Int, flag: Int): Boolean = flags(line) and flag != 0

    fun baseline(line: Int): Double = reals[line * REALS]
    fun size(line: Int): Double = reals[line * REALS + 1]
    fun minX(line: Int): Double = reals[line * REALS + 2]
    fun minY(line: Int): Double = reals[line * REALS + 3]
    fun maxX(line: Int): Double = reals[line * REALS + 4]
    fun maxY(line: Int): Double = reals[line * REALS + 5]

    companion object {
        /** The header's size in bytes. */
        private const val HEADER = 24
        /** A line's four words. */
        private const val HEAD = 4
        /** A line's six reals. */
        private const val REALS = 6
        /**
         * Four ints and six doubles make 16 + 48 bytes.
         */
        private const val LINE_BYTES = 64

        const val RIGHT = 0
        const val UP = 1
        const val LEFT = 2
        const val DOWN = 3

        const val SCRIPTS = 0b0000_0010
        const val TURNED = 0b0000_0100
        const val OTHER = 0b0000_0100
        const val DROP_CAP = 0b0000_1000

        /**
         * Decode a line buffer.
         *
         * Throws [IllegalArgumentException] when the buffer is malformed.
         */
        fun decode(bytes: ByteArray): CoreAssembledLines {
            require(bytes.size >= HEADER) { "line buffer of ${bytes.size} bytes" }
            val buffer = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN)
            require(buffer.getInt(0) == 0x3141_4C52) { "not a line buffer" }
            val page = buffer.getInt(4)
            val flags = buffer.getInt(8)
            val lines = buffer.getInt(12)
            val entries = buffer.getInt(16)
            // A buffer with any other stride is rejected rather than read.
            require(buffer.getInt(20) == LINE_BYTES) { "${buffer.getInt(20)} bytes a line" }
            require(lines >= 0 && entries >= 0) { "negative count" }
            // Counted in Long so a large line or entry count can't overflow. The size must match
            // exactly, so 2 lines and 5 entries need 24 + 128 + 20 = 172 bytes, with no trailing
            // bytes.
            require(HEADER + lines.toLong() * LINE_BYTES + entries.toLong() * 4 == bytes.size.toLong()) {
                "a line buffer of ${bytes.size} bytes for $lines lines and $entries entries"
            }
            val heads = IntArray(lines * HEAD)
            val reals = DoubleArray(lines * REALS)
            var cursor = HEADER
            var placed = 0
            for (i in 0 until lines) {
                for (word in 0 until HEAD) heads[i * HEAD + word] = buffer.getInt(cursor + word * 4)
                // The doubles start after the line's four ints, 16 bytes in.
                for (word in 0 until REALS) reals[i * REALS + word] = buffer.getDouble(cursor + 16 + word * 8)
                // Each line's entries must follow straight on from the previous line's.
                require(heads[i * HEAD] == placed && heads[i * HEAD + 1] >= 0) {
                    "line $i's entries out of turn"
                }
                placed += heads[i * HEAD + 1]
                cursor += LINE_BYTES
            }
            // Every entry must belong to exactly one line, which keeps each glyphs() range inside
            // the entry array.
            require(placed == entries) { "the lines name $placed entries of $entries" }
            // The cursor now sits past the last line, at the start of the entry ints.
            val glyphs = IntArray(entries) { buffer.getInt(cursor + it * 4) }
            return CoreAssembledLines(
                page = page,
                truncated = flags and 0x1 != 0,
                heads = heads,
                reals = reals,
                entries = glyphs,
            )
        }
    }
}

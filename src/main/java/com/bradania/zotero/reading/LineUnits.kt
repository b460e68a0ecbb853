package com.bradania.zotero.reading

import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * The units of a text line, stored flat: four floats per unit (x0, x1, y,
 * size) and one flag byte per unit.
 *
 * - [face]/[hangs]/[mono] read the flag byte.
 * - [bits] returns the whole flag byte, unsigned.
 * - `size`/`originDistance` read a unit's geometry; a unit with no positive
 *   size is unknown.
 */
class LineUnits private constructor(
    private val values: FloatArray,
    private val bits: ByteArray
) {

    /**
     * Each unit has four floats in values and one byte in bits, so the accessors assume
     * values.size is four times count.
     */
    val count: Int get() = bits.size

    fun x0(unit: Int): Float = values[unit * 4]
    fun x1(unit: Int): Float = values[unit * 4 + 1]
    fun y(unit: Int): Float = values[unit * 4 + 2]
    fun size(unit: Int): Float = values[unit * 4 + 3]

    fun face(unit: Int): FaceClass {
        // The low three bits allow ordinals 0 to 7. Any ordinal past the last FaceClass entry
        // reads as UNKNOWN instead of throwing.
        val ordinal = bits[unit].toInt() and FACE_MASK
        return FaceClass.entries.getOrElse(ordinal) { FaceClass.UNKNOWN }
    }

    fun hangs(unit: Int): Boolean = bits[unit].toInt() and HANGS != 0

    fun mono(unit: Int): Boolean = bits[unit].toInt() and MONO != 0

    /**
     * Masking with 0xFF makes a byte with the high bit set read as 128 to 255 instead of a
     * negative number.
     */
    fun bits(unit: Int): Int = bits[unit].toInt() and 0xFF

    /**
     * The range check means an out-of-range index counts as unknown instead of throwing, so
     * originDistance returns null for it.
     */
    fun isKnown(unit: Int): Boolean =
        unit in 0 until count && size(unit) > 0f

    /** The distance between two left origins, when both units carry geometry. */
    fun originDistance(from: Int, to: Int): Double? =
        if (isKnown(from) && isKnown(to)) x0(to).toDouble() - x0(from) else null

    fun dropFirst(n: Int): LineUnits? {
        // A non-positive n returns this same instance with no copy. An n of count or more returns
        // null, so an empty LineUnits is never built here. For example, with 5 units, dropFirst(2)
        // keeps units 2 to 4, and values starts at float 8.
        if (n <= 0) return this
        if (n >= count) return null
        return LineUnits(
            values.copyOfRange(n * 4, values.size),
            bits.copyOfRange(n, bits.size)
        )
    }

    /**
     * Arrays compare by reference, so equality and hashing use the array contents.
     */
    override fun equals(other: Any?): Boolean =
        other is LineUnits &&
            values.contentEquals(other.values) &&
            bits.contentEquals(other.bits)

    override fun hashCode(): Int =
        31 * values.contentHashCode() + bits.contentHashCode()

    override fun toString(): String {
        var known = 0
        for (unit in 0 until count) if (isKnown(unit)) known++
        return "LineUnits($count, known $known)"
    }

    companion object {
        // Flag byte layout: the face ordinal in the low three bits, then the
        // hang and monospace flags.
        const val FACE_MASK = 0x07
        const val HANGS = 0x08
        const val MONO = 0x10

        private const val MAGIC = 0x31554C52 // "RLU1" in little-endian

        // Doubles per record, and the header size in bytes.
        private const val VALUES = 5
        private const val HEADER = 16

        /** Builds units from four-float arrays; a unit with a positive size is marked as text. */
        internal fun of(vararg units: FloatArray): LineUnits {
            val values = FloatArray(units.size * 4)
            // index / 4 picks the unit and index % 4 picks its component, so every input array
            // needs at least four floats.
            for (index in values.indices) values[index] = units[index / 4][index % 4]
            val bits = ByteArray(units.size) { i ->
                if (units[i][3] > 0f) FaceClass.TEXT.ordinal.toByte() else 0
            }
            return LineUnits(values, bits)
        }

        /**
         * Builds units with known faces and hang flags; units without a
         * positive size get no flags.
         */
        internal fun withFaces(
            units: List<FloatArray>,
            faces: List<FaceClass>,
            hangs: List<Boolean> = List(units.size) { false }
        ): LineUnits {
            val values = FloatArray(units.size * 4)
            for (index in values.indices) values[index] = units[index / 4][index % 4]
            val bits = ByteArray(units.size) { i ->
                if (units[i][3] > 0f) {
                    (faces[i].ordinal or if (hangs[i]) HANGS else 0).toByte()
                } else 0
            }
            return LineUnits(values, bits)
        }

        /**
         * Parses a little-endian unit list.
         *
         * Format: magic i32 at 0, count i32 at 8, values-per-record i32 at 12
         * (must be 5), then `count` records of five doubles: x0, x1, y, size
         * and the flag bits. Returns null for anything but that exact shape.
         */
        fun decode(bytes: ByteArray): LineUnits? = decode(bytes, 0, bytes.size)

        internal fun decode(bytes: ByteArray, offset: Int, length: Int): LineUnits? {
            // The sum is taken as a Long so that a large offset plus length cannot overflow and
            // pass the bounds check.
            if (length < HEADER || offset < 0 || offset.toLong() + length > bytes.size) return null
            val buffer = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN)
            if (buffer.getInt(offset) != MAGIC) return null
            if (buffer.getInt(offset + 12) != VALUES) return null
            val count = buffer.getInt(offset + 8)
            // The length must match exactly: 16 + count × 40 bytes, so 3 units need 136 bytes. The
            // Long math keeps a huge count from wrapping into a match.
            if (count <= 0 || length.toLong() != HEADER + count.toLong() * (VALUES * 8)) return null

            val values = FloatArray(count * 4)
            val bits = ByteArray(count)
            for (unit in 0 until count) {
                val record = offset + HEADER + unit * (VALUES * 8)
                // x0, x1, y and size; the fifth double holds the flag bits.
                for (component in 0 until 4) {
                    values[unit * 4 + component] = buffer.getDouble(record + component * 8).toFloat()
                }
                // The flags are stored as a double. Converting to Int and then Byte keeps only the
                // low eight bits.
                bits[unit] = buffer.getDouble(record + 4 * 8).toInt().toByte()
            }
            return LineUnits(values, bits)
        }
    }
}

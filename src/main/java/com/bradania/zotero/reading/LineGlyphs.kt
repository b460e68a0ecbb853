package com.bradania.zotero.reading

/**
 * A line's glyph run: one slot per unit, holding a glyph index, or -1 for a slot that holds none.
 */
class LineGlyphs(private val glyphs: IntArray) {

  val size: Int get() = glyphs.size

  /** The glyph at [unit], or -1 when the slot holds none. */
  operator fun get(unit: Int): Int = glyphs[unit]

  /** The run's slots as a fresh array copy. */
  fun toIntArray(): IntArray = glyphs.copyOf()

  /**
   * These glyphs with [shift] empty slots in front of them.
   */
  fun withUnitsInFront(shift: Int): LineGlyphs {
    // Shift 2 on [5, 7] gives [-1, -1, 5, 7]; a negative shift throws.
    val shifted = IntArray(shift) { -1 } + glyphs
    return LineGlyphs(shifted)
  }

  /** Structural: two runs are equal when their slots match. */
  override fun equals(other: Any?) = other is LineGlyphs && glyphs.contentEquals(other.glyphs)

  override fun hashCode() = glyphs.contentHashCode()

  override fun toString(): String {
    // First and last held glyphs in slot order, not min and max: [-1, 3, -1, 9] shows 3..9.
    val held = glyphs.filter { it >= 0 }
    return "LineGlyphs(${glyphs.size}, held ${held.size}" + if (held.isEmpty()) ")" else ", ${held.first()}..${held.last()})"
  }
}

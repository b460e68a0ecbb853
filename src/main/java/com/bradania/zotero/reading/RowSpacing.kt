package com.bradania.zotero.reading

/**
 * With sizes 12 and 10 mapped to gaps 1.5 and 2.0, reals holds 10.0, 2.0, 12.0, 1.5.
 */
public class RowSpacing(public val gapBySize: Map<Float, Double>) {
  /** Sizes and their gaps flattened in ascending size order: size, gap, size, gap, ... */
  public val reals: DoubleArray = gapBySize.entries
    .sortedBy { it.key }
    .flatMap { listOf(it.key.toDouble(), it.value) }
    .toDoubleArray()

  public companion object {
    public val NONE: RowSpacing = RowSpacing(emptyMap())
  }
}

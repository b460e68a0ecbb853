package com.bradania.zotero.translation

/**
 * One passage to translate. [blockIDs] name the blocks whose text makes up this
 * unit. [maskedText] is the text with inline math masked, and [mathMasks]
 * describes each mask; both default to the plain text and no masks.
 * [raisedMarks] lists raised marks taken from the text.
 */
data class ReadingTranslationUnit(
  val id: String,
  val blockIDs: List<String>,
  val text: String,
  val maskedText: String = text,
  val mathMasks: List<TranslationInlineMath.Mask> = emptyList(),
  val raisedMarks: List<String> = emptyList(),
) {
  /**
   * Derived from id on each read, so it is not part of equals, hashCode or copy.
   */
  val rowID: String get() = ReadingTranslationUnits.rowID(id)

  /** Whether any inline math was masked. */
  val isMasked: Boolean get() = mathMasks.isNotEmpty()
}

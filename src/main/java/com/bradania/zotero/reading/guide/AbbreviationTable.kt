package com.bradania.zotero.reading.guide

import java.io.IOException
import org.json.JSONObject

/**
 * Every abbreviation the text itself spells out, looked up by its short form.
 */
class AbbreviationTable private constructor(
    val definitions: List<AbbreviationDefinition>,
    private val byShortForm: Map<String, Int>,
) {
  /** One paragraph's worth of text; exactly what the detector reads. */
  data class Paragraph(val text: String, val page: Int, val blockId: String?)

  val isEmpty: Boolean get() = definitions.isEmpty()

  /**
   * This table with the extra definitions added; entries with an empty short or long form are
   * skipped, and short forms already present keep their existing definition.
   */
  fun merging(extra: List<AbbreviationDefinition>): AbbreviationTable {
    if (extra.isEmpty()) return this
    /**
     * The builder copies both collections, so this table is left unchanged.
     */
    val builder = Builder(definitions, byShortForm)
    for (offered in extra) {
      if (offered.shortForm.isNotEmpty() && offered.longForm.isNotEmpty()) builder.add(offered)
    }
    return builder.build()
  }

  /**
   * The selection's definition, when it is one of the abbreviations the text spells out. A pure
   * lookup with no fuzzy matching — `GDP` finds `GDP`; `Gross Domestic Product` finds nothing.
   */
  fun definition(selection: String): AbbreviationDefinition? {
    // Anything longer than 16 characters returns null before trimming or lookup.
    if (selection.length > 16) return null
    val trimmed = AbbreviationDetector.trimmed(selection)
    val index = byShortForm[trimmed] ?: return null
    return definitions[index]
  }

  override fun equals(other: Any?): Boolean =
      other is AbbreviationTable && other.definitions == definitions && other.byShortForm == byShortForm

  /**
   * Hashes definitions only. Equal tables always have equal definitions, so this stays consistent
   * with equals.
   */
  override fun hashCode(): Int = definitions.hashCode()

  private class Builder(
      initial: List<AbbreviationDefinition> = emptyList(),
      initialIndex: Map<String, Int> = emptyMap(),
  ) {
    private val definitions = ArrayList(initial)
    private val byShortForm = LinkedHashMap(initialIndex)

    /** The per-key index is what keeps building linear; a short form's singular shares its slot. */
    fun add(definition: AbbreviationDefinition) {
      // The first definition of a short form wins, and a later duplicate adds nothing at all.
      if (byShortForm.containsKey(definition.shortForm)) return
      byShortForm[definition.shortForm] = definitions.size
      definitions.add(definition)
      val plural = AbbreviationDetector.singular(definition.shortForm)
      // Points the derived key at the definition just added. It never overwrites a key that is
      // already present.
      if (plural != null && !byShortForm.containsKey(plural)) {
        byShortForm[plural] = definitions.size - 1
      }
    }

    fun build() = AbbreviationTable(definitions.toList(), byShortForm.toMap())
  }

  companion object {
    val EMPTY = AbbreviationTable(emptyList(), emptyMap())

    /**
     * The definitions in the order first encountered; a short form seen again keeps its first
     * definition.
     */
    @Throws(IOException::class)
    fun of(paragraphs: List<Paragraph>): AbbreviationTable {
      val builder = Builder()
      for (paragraph in paragraphs) {
        for (definition in AbbreviationDetector.definitions(paragraph.text)) {
          builder.add(
              AbbreviationDefinition(
                  shortForm = definition.shortForm,
                  longForm = definition.longForm,
                  phrase = definition.phrase,
                  page = paragraph.page,
                  blockId = paragraph.blockId,
              )
          )
        }
      }
      return builder.build()
    }

    @Throws(IOException::class)
    fun of(ast: JSONObject): AbbreviationTable {
      val blocks = ast.optJSONArray("blocks") ?: return EMPTY
      data class Entry(val ordinal: Int, val order: Int, val block: JSONObject)
      // Sorts by readingOrder, falling back to array position when it is absent, and ties keep
      // array order. For example, orders [2, 1, 1] give blocks 1, 2, 0. Entries that are not
      // objects are skipped.
      val ordered =
          (0 until blocks.length())
              .mapNotNull { i -> blocks.optJSONObject(i)?.let { Entry(i, it.optInt("readingOrder", i), it) } }
              .sortedWith(compareBy({ it.order }, { it.ordinal }))
              .map { it.block }

      val paragraphs = ordered.mapNotNull { block ->
        when (block.optString("kind", "")) {
          "paragraph", "caption", "heading" -> {
            // An explicit JSON null counts as no text.
            val text = if (block.isNull("text")) null else block.optString("text", "")
            // Only non-empty text containing "(" reaches the detector.
            if (text.isNullOrEmpty() || !text.contains("(")) null
            else {
              val quad = block.optJSONArray("quads")?.optJSONObject(0)
              // Quad pages are 1-based and Paragraph.page is 0-based. Page 3 becomes 2, and a
              // missing quad or a page of 1 or less gives 0.
              val pageNumber = if (quad != null) quad.optInt("page", 1) else 1
              Paragraph(
                  text = text,
                  page = (pageNumber - 1).coerceAtLeast(0),
                  blockId = block.optString("id", "").ifEmpty { null },
              )
            }
          }
          else -> null
        }
      }
      return of(paragraphs)
    }
  }
}

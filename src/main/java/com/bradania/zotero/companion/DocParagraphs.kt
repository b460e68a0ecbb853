/*
 * Maps character positions to paragraph facts (in-table, row-end, heading level) by reading the
 * binary paragraph property pages and the style sheet of a Word binary document. The companion's
 * read validates the PlcfBtePapx bounds, then visits each referenced 512-byte page. For each
 * paragraph extent on a page, it parses the property record's SPRMs into a Run. The runs are
 * sorted by start FC and paired with a style-index-to-heading map built from the style sheet, and
 * at() then looks up a position. Any exception or inconsistency yields null or empty results
 * instead of propagating.
 */
package com.bradania.zotero.companion

import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * Paragraph properties read from the binary **PlcfBtePapx**, just far enough to recognise headings
 * and tables: every paragraph extent with its style index (**`istd`**), its direct outline level
 * and its table flags.
 */
class DocParagraphs private constructor(
  private val runs: List<Run>,
  private val headingStyles: Map<Int, Int>,
) {

  /** What is known about the paragraph covering [fc], or `null` if it is unknown. */
  fun at(fc: Int): Mark? {
    // Binary search over runs sorted by fcStart with half-open extents, so fc 100 in a run
    // covering 100 up to 150 matches while fc 150 does not. A heading style with level 8 caps to
    // 6, and a direct outline of 2 becomes heading 3.
    var low = 0
    var high = runs.size - 1
    while (low <= high) {
      val mid = (low + high) ushr 1
      val run = runs[mid]
      when {
        fc < run.fcStart -> high = mid - 1
        fc >= run.fcEnd -> low = mid + 1
        else -> return Mark(
          inTable = run.inTable,
          rowEnd = run.rowEnd,
          // A heading style wins over a direct outline level.
          heading = (headingStyles[run.istd]
            ?: run.outline?.takeIf { it in 0..8 }?.plus(1)
            ?: 0).coerceAtMost(6),
        )
      }
    }
    // Reached when fc falls in a gap between runs or outside them all.
    return null
  }

  /**
   * @property heading the heading level (`outlineLvl + 1`, so **Heading1** is 1, capped at 6),
   * or **0** for a paragraph that is none.
   */
  class Mark(val inTable: Boolean, val rowEnd: Boolean, val heading: Int)

  /** One run of property-identical paragraphs covering [fcStart] up to [fcEnd]. */
  private class Run(
    val fcStart: Int,
    val fcEnd: Int,
    val istd: Int,
    val inTable: Boolean,
    val rowEnd: Boolean,
    val outline: Int?,
  )

  companion object {

    /** A PlcfBtePapx page is a fixed 512 bytes. */
    private const val PAGE = 512
    private const val SPRM_IN_TABLE = 0x2416
    private const val SPRM_ROW_END = 0x2417
    private const val SPRM_TABLE_DEPTH = 0x6649
    private const val SPRM_OUTLINE_LEVEL = 0x2640
    /** Its operand length is a two-byte value rather than a single byte. */
    private const val SPRM_TABLE_DEFINITION = 0xD608
    /** An operand length byte of 255 ends the walk over the record. */
    private const val SPRM_CHANGE_TABS = 0xC615

    /**
     * Read the paragraph properties out of **PlcfBtePapx**, or return **null** when anything
     * disagrees.
     *
     * @param fcStshf / @param lcbStshf the style sheet, read alongside for heading styles.
     */
    fun read(
      main: ByteArray,
      table: ByteArray,
      fcPlcfBtePapx: Int,
      lcbPlcfBtePapx: Int,
      fcStshf: Int,
      lcbStshf: Int,
    ): DocParagraphs? = try {
      // A BTE is a single int, so a run needs n + 1 FCs and n of them: lcb = 4 * (n + 1) + 4 * n.
      if (fcPlcfBtePapx < 0 || lcbPlcfBtePapx < 12 || fcPlcfBtePapx.toLong() + lcbPlcfBtePapx > table.size) {
        null
      } else {
        // The PLC holds n + 1 FCs and n BTEs, so lcb 28 leaves 24 bytes and n = 3, with the BTEs
        // starting at byte 16.
        val bytes = lcbPlcfBtePapx - 4
        if (bytes % 8 != 0) null else {
          val plc = ByteBuffer.wrap(table, fcPlcfBtePapx, lcbPlcfBtePapx)
            .slice().order(ByteOrder.LITTLE_ENDIAN)
          val n = bytes / 8
          val doc = ByteBuffer.wrap(main).order(ByteOrder.LITTLE_ENDIAN)
          val runs = mutableListOf<Run>()
          for (i in 0 until n) {
            // The low 22 bits of a BTE are a page number, so page 3 starts at byte 1536 of the
            // main stream.
            val page = (plc.getInt(4 * (n + 1) + 4 * i).toLong() and 0x3FFFFF) * PAGE
            if (page + PAGE > main.size) return null
            page(doc, main, page.toInt(), runs)
          }
          // Sorting is what lets at() binary-search, since pages need not arrive in FC order.
          if (runs.isEmpty()) null else DocParagraphs(runs.sortedBy { it.fcStart }, headingStyles(table, fcStshf, lcbStshf))
        }
      }
    } catch (e: Throwable) {
      // Untrusted input: every bounds slip or overflow costs the table flags and nothing more.
      null
    }

    /** One page: its PAPX FCs plus the offsets of the property records for each extent. */
    private fun page(doc: ByteBuffer, main: ByteArray, page: Int, out: MutableList<Run>) {
      // The last byte of each page is the number of extents it describes.
      val records = main[page + PAGE - 1].toInt() and 0xFF
      val handles = 4 * (records + 1)
      // The records + 1 FCs plus 13 bytes per entry must fit before that count byte, so 29 records
      // (120 + 377) pass and 30 (124 + 390) are rejected.
      if (records == 0 || handles + 13 * records > PAGE - 1) return
      for (i in 0 until records) {
        val fcStart = doc.getInt(page + 4 * i)
        val fcEnd = doc.getInt(page + 4 * (i + 1))
        if (fcStart < 0 || fcEnd <= fcStart) continue // malformed extent: skipped
        // The first byte of the 13-byte entry is a word offset, so 7 means byte 14 of the page.
        val bxLen = (main[page + handles + 13 * i].toInt() and 0xFF) * 2 // bx: word offset of the PAPX
        if (bxLen == 0) {
          // No PAPX: a plain paragraph in the default style.
          out.add(Run(fcStart, fcEnd, 0, inTable = false, rowEnd = false, outline = null))
          continue
        }
        var at = page + bxLen
        // A nonzero count c gives 2c - 1 bytes, so 5 gives 9; zero drops below 0 and triggers the
        // next branch.
        var grpprlLen = (main[at].toInt() and 0xFF) * 2 - 1
        at++
        if (grpprlLen < 0) { // a zero count: the length follows in the next byte
          grpprlLen = (main[at].toInt() and 0xFF) * 2
          at++
        }
        // A grpprl needs its istd first. Anything shorter, or running off the page, is kept as
        // a propertyless paragraph.
        if (grpprlLen < 2 || at + grpprlLen > page + PAGE) {
          out.add(Run(fcStart, fcEnd, 0, inTable = false, rowEnd = false, outline = null))
          continue
        }
        out.add(properties(doc, main, at, grpprlLen, fcStart, fcEnd))
      }
    }

    /**
     * The style index and the SPRMs of one record. The walk stops at the first sprm whose header
     * or operand would run past the end of the grpprl.
     */
    private fun properties(doc: ByteBuffer, main: ByteArray, start: Int, length: Int, fcStart: Int, fcEnd: Int): Run {
      val istd = doc.getShort(start).toInt() and 0xFFFF // istd is the first thing of the grpprl
      var inTable = false
      var rowEnd = false
      var outline: Int? = null
      val end = start + length
      var at = start + 2
      while (true) {
        val operand = at + 2
        if (operand > end) break // short of a sprm header
        val sprm = doc.getShort(at).toInt() and 0xFFFF
        // The top three bits of a sprm give its operand size: 0x2416 gives 1 byte, 0x6649 gives 4,
        // and 6 means a length byte follows.
        val bytes = when (sprm ushr 13) {
          0, 1 -> 1
          2, 4, 5 -> 2
          3 -> 4
          7 -> 3
          else -> {
            // The length byte itself must lie inside the grpprl.
            if (operand >= end) break
            val explicit = when (sprm) {
              SPRM_TABLE_DEFINITION -> {
                if (at + 4 > end) break // the two length bytes
                doc.getShort(operand).toInt() and 0xFFFF
              }
              SPRM_CHANGE_TABS -> {
                if ((main[operand].toInt() and 0xFF) == 0xFF) break
                main[operand].toInt() and 0xFF
              }
              else -> main[operand].toInt() and 0xFF
            }
            // The extra one covers the length byte ahead of the operand bytes.
            explicit + 1
          }
        }
        at = operand + bytes
        if (at > end) break // the operand runs past the end of the grpprl: trust none of it
        when (sprm) {
          SPRM_IN_TABLE -> inTable = main[operand].toInt() != 0
          SPRM_ROW_END -> rowEnd = main[operand].toInt() != 0
          SPRM_OUTLINE_LEVEL -> outline = main[operand].toInt() and 0xFF
          // A positive table depth also marks the paragraph as in a table, even without the
          // in-table sprm.
          SPRM_TABLE_DEPTH -> if (doc.getInt(operand) > 0) inTable = true
        }
      }
      return Run(fcStart, fcEnd, istd, inTable, rowEnd, outline)
    }

    /**
     * The style sheet mapped to heading levels: each style index whose built-in `sti` is 1..9
     * maps to that level. A length mismatch reads as no heading styles.
     */
    private fun headingStyles(table: ByteArray, fc: Int, lcb: Int): Map<Int, Int> = try {
      if (fc < 0 || lcb < 6 || fc.toLong() + lcb > table.size) emptyMap()
      else {
        val stshi = ByteBuffer.wrap(table, fc, lcb).slice().order(ByteOrder.LITTLE_ENDIAN)
        // The style sheet header starts with its own length, and the style count is read next, at
        // offset 2.
        val cbStshi = stshi.getShort(0).toInt() and 0xFFFF
        val cstd = stshi.getShort(2).toInt() and 0xFFFF
        val levels = HashMap<Int, Int>()
        // Style entries begin right after the header, each prefixed by a two-byte length, and
        // their position in order is the style index.
        var at = 2 + cbStshi
        var style = 0
        while (style < cstd && at + 2 <= lcb) {
          val stdLen = stshi.getShort(at).toInt() and 0xFFFF
          at += 2
          // An entry shorter than two bytes holds no sti.
          if (stdLen >= 2 && at + 2 <= lcb) {
            // Built-in sti 1..9 are Heading 1..9.
            val identifier = stshi.getShort(at).toInt() and 0x0FFF
            if (identifier in 1..9) {
              levels[style] = identifier
            }
          }
          // An entry of length 7 skips 8 bytes.
          at += stdLen + (stdLen and 1) // entries are padded to an even length
          style++
        }
        levels
      }
    } catch (e: Throwable) {
      // Same untrusted input: no heading levels, nothing more lost.
      emptyMap()
    }
  }
}

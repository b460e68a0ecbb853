package com.bradania.zotero.pdf

import android.graphics.RectF
import com.bradania.zotero.reading.FaceRun
import com.bradania.zotero.reading.LinePdfMap

/**
 * Dropped initial caps: spotting them, finding the row they open and joining the letter to that row.
 */
internal object DropCaps {
  /** A cap is spotted by size: at least this multiple of the pages' prevailing text size. */
  const val MIN_SIZE_RATIO = 2f

  /**
   * A fragment's top may sit below the cap's top by at most half its own height and still open
   * beside it.
   */
  const val TOP_TOLERANCE = 0.5f
  /**
   * Only fragments at most 0.6 of the cap's size are joined: with a cap of 20, size 12 qualifies
   * and 13 does not.
   */
  const val WORD_MAX_SIZE_RATIO = 0.6f
  const val WORD_MAX_GAP_EM = 1f

  /** A single letter at least [MIN_SIZE_RATIO] times the page's text size. */
  fun isDropCap(piece: LineFragment, pageSize: Float) =
    piece.size >= pageSize * MIN_SIZE_RATIO && piece.text.trim().length == 1 && piece.text.trim()[0].isLetter()

  /** Sits at the cap's right in the band it extends over — the only fragments it may absorb. */
  fun opensBeside(cap: LineFragment, piece: LineFragment): Boolean {
    if (piece === cap || piece.size > cap.size * WORD_MAX_SIZE_RATIO) return false
    val gapLimit = piece.size
    val gap = piece.rect.left - cap.rect.right
    val band = piece.rect.top - piece.rect.bottom
    // Measured in the fragment's own size: at size 10 the gap may run from -2.5 (a slight overlap)
    // to 10.
    return gap >= -(gapLimit * 0.25f) && gap <= gapLimit * WORD_MAX_GAP_EM &&
      piece.rect.top >= cap.rect.top - band * TOP_TOLERANCE &&
      piece.rect.bottom <= cap.rect.top
  }

  /**
   * The row the cap opens: the one holding the highest top among the fragments opening beside the cap, or -1.
   */
  fun rowOf(cap: LineFragment, rows: List<List<LineFragment>>): Int {
    // Stays -1 when no fragment opens beside the cap; the strict comparison keeps the first row on
    // a tie.
    var best = -1
    var bestTop = Float.NEGATIVE_INFINITY
    rows.forEachIndexed { row, fragments ->
      fragments.forEach { frag ->
        if (opensBeside(cap, frag) && frag.rect.top > bestTop) {
          bestTop = frag.rect.top
          best = row
        }
      }
    }
    return best
  }

  /**
   * Puts the cap in front of this line's own text, shifting everything written per text character.
   */
  fun withLetterInFront(line: ReadingLine, cap: LineFragment): ReadingLine {
    val n = cap.text.trim().length
    val rect = line.rect
    val text = line.text
    // If the line starts at least n characters in, the cap is taken as the n characters just
    // before it. Otherwise the start stays, and the cap's n characters are listed as inserted
    // unless the start is -1.
    val positionBefore = line.startCharIndex >= n
    val pdf = LinePdfMap.shifted(n, line.pdfInserted, line.pdfOmitted)
    // The box widens to take in the cap but keeps the line's own top and bottom.
    val box = RectF(minOf(cap.rect.left, rect.left), rect.top, maxOf(cap.rect.right, rect.right), rect.bottom)
    return line.copy(
      rect = box,
      text = cap.text.trim() + text,
      startCharIndex = if (positionBefore) line.startCharIndex - n else line.startCharIndex,
      mathRuns = line.mathRuns.map { it.copy(textOffset = it.textOffset + n) },
      scriptRuns = line.scriptRuns.map { it.copy(textOffset = it.textOffset + n) },
      pdfInserted = if (positionBefore) pdf.first else pdf.first.let { hidden ->
        if (line.startCharIndex < 0) hidden else (0 until n).toList() + hidden
      },
      pdfOmitted = pdf.second,
      faceRuns = FaceRun.shifted(line.faceRuns, n),
      glyphs = line.glyphs?.withUnitsInFront(n),
      scripts = line.scripts?.shifted(n),
    )
  }
}

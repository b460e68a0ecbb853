package com.bradania.zotero.reading

import android.graphics.RectF
import com.bradania.zotero.core.CorePdfDocument
import com.bradania.zotero.pdf.OpenPdfDocument
import io.legere.pdfiumandroid.api.Meta
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Reads the layout fingerprint's inputs off an open document: the page count, producer and creator
 * from [Meta], the font names found on the first pages, and a [LayoutFingerprint.MediaBox] per page.
 *
 * An unreadable field lands as nothing rather than throwing through it; only cancellation passes.
 */
object LayoutFingerprintFacts {

  /** Pages scanned for font names. */
  private const val MAX_PAGES_FOR_FONTS: Int = 32
  /** Most font names returned. */
  private const val MAX_FONT_NAMES: Int = 64
  /** Most pages whose media box is read. */
  private const val MAX_PAGES_FOR_BOXES: Int = 500

  suspend fun read(doc: OpenPdfDocument): LayoutFingerprint.Facts {
    val pages: Int = try {
      // A failed count reads as 0, so no media boxes are read below.
      doc.pageCount()
    } catch (e: CancellationException) {
      // Rethrown ahead of the Throwable catch so cancellation still propagates; each catch below
      // does the same.
      throw e
    } catch (e: Throwable) {
      0
    }
    val (producer, creator) = producerAndCreator(doc)
    val fonts: List<String> = fontNames(doc)
    // Capped, so a 1,200-page document gets boxes for pages 1 to 500 only.
    val boxes: Map<Int, LayoutFingerprint.MediaBox> = pageBoxes(doc, minOf(pages, MAX_PAGES_FOR_BOXES))
    return LayoutFingerprint.Facts(
      producer = producer,
      creator = creator,
      fontNames = fonts,
      pageBoxes = boxes,
      pageCount = pages,
    )
  }

  /**
   * Producer and creator, read apart. A blank or unreadable value comes back as null.
   */
  internal suspend fun producerAndCreator(doc: OpenPdfDocument): Pair<String?, String?> {
    val meta: Meta? = try {
      doc.documentMeta()
    } catch (e: CancellationException) {
      throw e
    } catch (e: Throwable) {
      null
    }
    // An empty string becomes null, and a missing Meta gives null for both.
    return meta?.producer?.takeIf { it.isNotEmpty() } to meta?.creator?.takeIf { it.isNotEmpty() }
  }

  /**
   * A box per page for the first [count] pages, keyed by 1-based page number. Pages whose box
   * cannot be read are left out.
   */
  internal suspend fun pageBoxes(doc: OpenPdfDocument, count: Int): Map<Int, LayoutFingerprint.MediaBox> {
    val boxes: MutableMap<Int, LayoutFingerprint.MediaBox> = linkedMapOf()
    for (page: Int in 0 until count) {
      val box: RectF = try {
        doc.mediaBox(page)
      } catch (e: CancellationException) {
        throw e
      } catch (e: Throwable) {
        // A null box or a failed read skips the page, so keys can have gaps.
        null
      } ?: continue
      // Height is top minus bottom: left 0, bottom 0, right 612, top 792 gives 612 by 792.
      boxes[page + 1] = LayoutFingerprint.MediaBox(
        x = box.left.toDouble(),
        y = box.bottom.toDouble(),
        width = (box.right - box.left).toDouble(),
        height = (box.top - box.bottom).toDouble(),
      )
    }
    return boxes
  }

  /** Font names read from the core document; empty when it cannot be opened or the read fails. */
  private suspend fun fontNames(doc: OpenPdfDocument): List<String> {
    val glyphs: CorePdfDocument = AstExtractor.coreGlyphs(doc) ?: return emptyList()
    return try {
      withContext(Dispatchers.Default) {
        glyphs.fontNames(MAX_PAGES_FOR_FONTS, MAX_FONT_NAMES) ?: emptyList()
      }
    } catch (e: CancellationException) {
      throw e
    } catch (e: Exception) {
      emptyList()
    } finally {
      // Closes the core document on every path, cancellation included.
      glyphs.close()
    }
  }
}

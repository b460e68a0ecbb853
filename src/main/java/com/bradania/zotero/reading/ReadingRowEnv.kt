package com.bradania.zotero.reading

import android.graphics.Bitmap

import com.bradania.zotero.annotations.StoredHighlight
import com.bradania.zotero.reading.citation.ReadingInlineLink

/**
 * The dependencies only the rows touch, bundled so a row is not a
 * many-parameter function.
 *
 * - [onOpenInPdf] is absent where opening a page in the PDF is not offered.
 * - [ink] and [textRegistry] are optional.
 */
internal class ReadingRowEnv(
  val figures: ReadingFigureSource,
  val onPreview: (Bitmap, Int?) -> Unit,
  val onOpenInPdf: ((Int) -> Unit)?,
  val opensPdfBeside: Boolean,
  val onMarkupTap: (StoredHighlight) -> Unit,
  val onBlankTap: () -> Unit,
  val onLinkTap: (ReadingInlineLink) -> Unit,
  val ink: ReadingInkController?,
  val input: ReadingColumnInput,
  val textRegistry: ReadingTextRegistry?,
)

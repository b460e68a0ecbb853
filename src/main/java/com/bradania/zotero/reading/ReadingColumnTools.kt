package com.bradania.zotero.reading

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect

import com.bradania.zotero.reader.ReaderController

/**
 * Collaborator bundle threaded through the column selection and draw helpers —
 * the optional [controller], [input] and [mapper] — so each helper takes one tools
 * handle instead of a long parameter list.
 *
 * @property sweepBand the text band being swept, in column coordinates, or null
 * @property markerStroke an in-progress marker stroke, or null
 */
@androidx.compose.runtime.Stable
internal class ReadingColumnTools(
  val controller: ReaderController?,
  val input: ReadingColumnInput,
  val mapper: ReadingPdfMapper,
) {
  /**
   * Snapshot state, so readers redraw when a band is set or cleared; null means no sweep is in
   * progress.
   */
  var sweepBand by mutableStateOf<Rect?>(null)
  /**
   * Null means no stroke is being drawn.
   */
  var markerStroke by mutableStateOf<List<Offset>?>(null)
}

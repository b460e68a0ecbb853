package com.bradania.zotero.ui

import com.bradania.zotero.observability.Analytics

/**
 * Which papers a whole-library pass is asked over.
 */
enum class PaperBatchScope {
  /** Everything in the library. */
  ALL,

  /** The selected papers, trashed ones included. */
  SELECTION,

  /** The papers in the selected folder. */
  COLLECTION,
  ;

  /**
   * The analytics scope this pass is reported under.
   */
  val coverage: Analytics.ExportScope
    get() =
      when (this) {
        ALL -> Analytics.ExportScope.LIBRARY
        // Only ALL counts as a library export. Selection and folder runs are both reported as a
        // batch.
        SELECTION, COLLECTION -> Analytics.ExportScope.BATCH
      }
}

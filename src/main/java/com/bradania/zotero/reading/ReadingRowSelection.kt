package com.bradania.zotero.reading

/** Visible selected range inside one frozen row; edge holders decide the handle. */
internal data class ReadingRowSelection(
  val start: Int,
  val end: Int,
  val holdsStart: Boolean,
  val holdsEnd: Boolean,
)

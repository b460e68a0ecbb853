package com.bradania.zotero.reading

/** Where a row sits in a laid-out list: its index, offset and size. */
public class RowExtent(
  public val index: Int,
  public val offset: Int,
  public val size: Int,
)

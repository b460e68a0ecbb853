package com.bradania.zotero.reading

import androidx.compose.ui.geometry.Offset

/** A stroke with its points, colour and width resolved, ready to paint. */
public class ResolvedStroke(
  public val id: String,
  public val points: List<Offset>,
  public val colorArgb: Int,
  public val widthPx: Float,
)

/*
 * Looks up which character on a text page lies at a given point, allowing the same tolerance on
 * both axes.
 */
package com.bradania.zotero.pdf

import android.graphics.PointF
import io.legere.pdfiumandroid.suspend.PdfPageKt
import io.legere.pdfiumandroid.suspend.PdfTextPageKt

/**
 * The point's Float coordinates are widened to Double for the text page lookup.
 */
suspend fun charIndexAt(page: PdfPageKt, textPage: PdfTextPageKt, point: PointF, tolerance: Double): Int =
    textPage.textPageGetCharIndexAtPos(point.x.toDouble(), point.y.toDouble(), tolerance, tolerance)

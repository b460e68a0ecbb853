package com.bradania.zotero.pdf

import android.graphics.Rect
import android.graphics.RectF
import android.util.Size
import io.legere.pdfiumandroid.suspend.PdfPageKt

/**
 * A page-space [rect] (left/top/right/bottom) → view-relative pixel Rect,
 * offset by the viewport and scaled to the viewport's zoom, without rotation.
 */
suspend fun pageRectToView(page: PdfPageKt, viewport: PdfViewport, size: Size, rect: RectF): Rect =
    page.mapRectToDevice(
        (-viewport.offsetX).toInt(),
        (-viewport.offsetY).toInt(),
        (size.width * viewport.scale).toInt(),
        (size.height * viewport.scale).toInt(),
        0,
        rect,
    )

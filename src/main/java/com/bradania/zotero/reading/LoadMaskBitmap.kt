package com.bradania.zotero.reading

import android.graphics.Bitmap
import android.graphics.RectF
import androidx.compose.runtime.ProduceStateScope
import java.util.concurrent.CancellationException

/** One inline math mask load, as producer logic: silently null on failure. */
internal suspend fun ProduceStateScope<Bitmap?>.loadMaskBitmap(
    load: suspend (Int, RectF, Float) -> Bitmap,
    span: InlineMathSpan,
    pxPerPoint: Float,
) {
    value = try {
        load(span.pageIndex, span.box(), pxPerPoint)
    } catch (e: CancellationException) {
        throw e
    } catch (t: Throwable) {
        null
    }
}

package com.bradania.zotero.reading

import android.graphics.Bitmap
import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.coroutines.cancellation.CancellationException

// Draws one equation block: the equation image or its source text, with the ink layer
// on top and, when there is no image, the optional equation number beside it.
@Composable
private fun EquationBlock(
    item: ReadingItem,
    scale: Float,
    env: ReadingRowEnv,
    modifier: Modifier,
    block: SourceBlock?,
) {
    val ink = env.ink
    val input = env.input
    Row(
        modifier = modifier.padding(bottom = (26f * scale).dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        val imageState = remember(item.id) { mutableStateOf<Bitmap?>(null) }
        // sourcePage is 1-based and line pageIndex is 0-based, so sourcePage 3 matches pageIndex
        // 2. An equation item without a sourcePage throws here.
        val mathLines = block?.lines.orEmpty().filter { it.pageIndex == item.sourcePage!! - 1 }
        LaunchedEffect(item.id) {
            // With no source lines the image stays null and the source text is drawn instead.
            if (mathLines.isEmpty()) return@LaunchedEffect
            // The crop covers every matching line, so a multi-line equation becomes one image. The
            // reduce is only reached with at least one box.
            val cropBox = mathLines.map { it.box }.reduce { left, right -> left.union(right) }
            // Cancellation is passed on; any other failure just leaves no image.
            imageState.value = try {
                env.figures.region(item.sourcePage!! - 1, cropBox.toPageRect())
            } catch (e: CancellationException) {
                throw e
            } catch (e: Throwable) {
                null
            }
        }
        val image = imageState.value
        val mathSize = remember { mutableStateOf(IntSize.Zero) }
        val mathBaseModifier = Modifier.weight(1f).onSizeChanged { mathSize.value = it }
        // The lambda reads mathSize when it is called, so ink geometry follows the latest measured
        // size without being recreated.
        val equationGeometry = remember(item, mathLines) {
            { equationInkGeometry(item, mathLines, mathSize) }
        }
        val inkEquation = readingInk(mathBaseModifier, ink, input, item, equationGeometry)
        Box(modifier = inkEquation, contentAlignment = Alignment.Center) {
            if (image != null) {
                // Height is capped at half the bitmap's pixel height times scale, so a 200 px crop
                // at scale 1 is at most 100 dp tall.
                Image(
                    bitmap = image.asImageBitmap(),
                    contentDescription = item.text,
                    modifier = Modifier
                        .fillMaxWidth(0.8f)
                        .heightIn(max = (image.height / 2f * scale).dp)
                        .clickable { env.onPreview(image, null) },
                    contentScale = ContentScale.Fit,
                )
            } else Text(
                item.text.orEmpty(),
                color = MaterialTheme.colorScheme.onSurface,
                fontSize = (18f * scale).sp,
                textAlign = TextAlign.Center,
                lineHeight = (29f * scale).sp,
            )
        }
        // The number appears only beside the text fallback.
        if (image == null) item.equationNumber?.let {
            Text(
                it,
                Modifier.padding(start = 12.dp),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                fontSize = (18f * scale).sp,
            )
        }
    }
}

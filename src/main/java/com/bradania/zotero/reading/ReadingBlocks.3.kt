package com.bradania.zotero.reading

import android.graphics.Bitmap
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.PushPin
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.bradania.zotero.R
import java.util.concurrent.CancellationException

@Composable
fun ReadingBlock(
    item: ReadingItem,
    env: ReadingRowEnv,
    modifier: Modifier = Modifier,
) {
    when (item.type) {
        ItemType.ANNOTATION -> AnnotationBlock(item, env, modifier = modifier)
        ItemType.SUMMARY -> SummaryBlock(item, env, modifier = modifier)
        ItemType.CHAT -> ChatPinBlock(item, modifier = modifier)
        ItemType.PAGE_IMAGE -> PageImageBlock(item, env, modifier = modifier)
    }
}

/**
 * Shows the source page label, an Open-in-PDF button when one is given,
 * and the rendered page, or a placeholder while it is not loaded.
 */
@Composable
private fun PageImageBlock(
    item: ReadingItem,
    env: ReadingRowEnv,
    modifier: Modifier = Modifier,
) {
    // sourcePage is 1-based and must be non-null here; pageIndex is 0-based, so page 3 loads index
    // 2. The same index goes to preview and Open-in-PDF.
    val pageIndex = item.sourcePage!! - 1
    // Keyed on item.id so a reused slot drops the previous item's bitmap and shows the placeholder
    // instead.
    var page by remember(item.id) { mutableStateOf<Bitmap?>(null) }
    // Restarts and cancels the prior load whenever item.id changes.
    LaunchedEffect(item.id) {
        // Cancellation is passed on; any other failure leaves no image.
        page = runCatching { env.figures.page(pageIndex) }
            .onFailure { if (it is CancellationException) throw it }
            .getOrNull()
    }
    val sourceLabel = stringResource(R.string.reading_page_source, item.sourcePage)
    Column(modifier = modifier.padding(bottom = 36.dp)) {
        Row(
            modifier = Modifier.fillMaxWidth().padding(bottom = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                text = sourceLabel,
                style = MaterialTheme.typography.labelMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                modifier = Modifier.weight(1f),
            )
            // The button appears only when a handler is supplied.
            env.onOpenInPdf?.let { open ->
                OpenInPdfButton(env) { open(pageIndex) }
            }
        }
        // Local copy lets the delegated state smart-cast and fixes the bitmap the click handler
        // receives.
        val p = page
        if (p != null) {
            // Clip comes before clickable so the ripple stays inside the rounded corners; the
            // white fill shows through transparent bitmap areas.
            Surface(
                modifier = Modifier
                    .fillMaxWidth()
                    .border(
                        1.dp,
                        MaterialTheme.colorScheme.outlineVariant,
                        RoundedCornerShape(12.dp),
                    ).clip(RoundedCornerShape(12.dp)).clickable { env.onPreview(p, pageIndex) },
                shape = RoundedCornerShape(12.dp),
                color = Color.White,
            ) {
                Image(
                    bitmap = p.asImageBitmap(),
                    contentDescription = sourceLabel,
                    contentScale = ContentScale.FillWidth,
                    modifier = Modifier.fillMaxWidth(),
                )
            }
        } else {
            // Reserves height before the bitmap arrives, height = width / ratio, so 340dp wide
            // gives 440dp tall.
            Surface(
                modifier = Modifier.fillMaxWidth().aspectRatio(0.77272725f),
                shape = RoundedCornerShape(12.dp),
                color = MaterialTheme.colorScheme.surfaceVariant,
            ) {}
        }
    }
}

@Composable
private fun ChatPinBlock(
    item: ReadingItem,
    modifier: Modifier = Modifier,
) {
    // The outer bottom padding sits outside the background, so the gap stays uncoloured; the inner
    // 10dp is inside it.
    Row(
        modifier = modifier
            .padding(bottom = 48.dp)
            .fillMaxWidth()
            .background(
                MaterialTheme.colorScheme.surfaceContainerLowest,
                RoundedCornerShape(8.dp),
            ).padding(10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            text = item.text,
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            modifier = Modifier.weight(1f).padding(end = 10.dp),
        )
        // Decorative only, so it has no content description.
        Icon(
            Icons.Outlined.PushPin,
            contentDescription = null,
            tint = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.6f),
            modifier = Modifier.graphicsLayer { rotationZ = 35f },
        )
    }
}

/*
 * Renders one row of a reading translation beside a thin accent bar. Every padding, size and line
 * height is multiplied by scale so the row follows the reader's zoom. The right-hand text is
 * chosen from the row's state, and the paused flag only changes the progress message.
 */
package com.bradania.zotero.translation

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.bradania.zotero.R

/**
 * Base size for the failure note, the progress note and the AI label; at scale 1.5 it becomes
 * 19.5sp.
 */
private const val SMALL_SIZE = 13f

/** A reading translation row: an accent bar followed by the translation, a failure note or a progress note. */
@Composable
fun ReadingTranslationRow(
    row: ReadingTranslationState.Row,
    scale: Float,
    family: FontFamily,
    modifier: Modifier = Modifier,
    /** True while reading translation is held off for thermal protection. */
    paused: Boolean = false,
    /** Optional AI label attached to the translated text. */
    aiLabel: TranslationAILabel? = null,
) {
    // At scale 1 the row gets 6dp of space above and 8dp below.
    Row(
        modifier
            .fillMaxWidth()
            .padding(top = (6 * scale).dp, bottom = (8 * scale).dp),
        verticalAlignment = Alignment.Top,
    ) {
        // The bar's height of 29 times scale matches the translation's line height. It is offset
        // by 4 times scale, so it spans roughly the first line. Its 2dp width is not scaled.
        Box(
            Modifier
                .padding(top = (4 * scale).dp)
                .width(2.dp)
                .height((29 * scale).dp)
                .clip(RoundedCornerShape(1.dp))
                .background(MaterialTheme.colorScheme.primary.copy(alpha = 0.45f)),
        )
        // Copying the text into a local value lets the compiler treat it as non-null in the first
        // branch.
        val text = row.text
        // Branch order matters: a present text is shown even when failed is true, and the failure
        // note appears only when no text exists.
        when {
            text != null -> Text(
                labelledTranslation(text, aiLabel, aiLabelStyle((SMALL_SIZE * scale).sp)),
                modifier = Modifier.padding(start = (12 * scale).dp),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                fontSize = (18 * scale).sp,
                lineHeight = (29 * scale).sp,
                fontFamily = family,
            )
            // Shown dimmed at 70% alpha and small size, so it reads as a status rather than
            // content.
            row.failed -> Text(
                stringResource(R.string.reading_translation_failed),
                modifier = Modifier.padding(start = (12 * scale).dp),
                color = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.7f),
                fontSize = (SMALL_SIZE * scale).sp,
            )
            else -> Text(
                stringResource(
                    if (paused) R.string.reading_translation_paused_thermal
                    else R.string.reading_translation_working,
                ),
                modifier = Modifier.padding(start = (12 * scale).dp),
                color = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.7f),
                fontSize = (SMALL_SIZE * scale).sp,
            )
        }
    }
}

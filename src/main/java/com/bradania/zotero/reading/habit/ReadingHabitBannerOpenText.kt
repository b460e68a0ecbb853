/*
 * Draws the reading-habit banner's open-button label in semibold from a string resource; the
 * RowScope receiver lets it be called only within a Row's content.
 */
package com.bradania.zotero.reading.habit

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import com.bradania.zotero.R

/** The label of the banner's open button. */
@Composable
internal fun RowScope.ReadingHabitBannerOpenText() {
    Text(stringResource(R.string.library_guide_recall_open), fontWeight = FontWeight.SemiBold)
}

/*
 * Holds the course library screen's fixed composable lambdas: button labels, a section header and
 * a close icon. Each is a val built once, so every read returns the same lambda instance. Each
 * lambda looks up its text from string resources when it is composed, so the words follow the
 * current locale.
 */
package com.bradania.zotero.course

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.bradania.zotero.R

/** Fixed composable content shared by the course library screen. */
object ComposableSingletonsCourseLibraryScreenKt {
    /**
     * The RowScope receiver lets this run as content inside a row, as a button's content slot
     * does.
     */
    internal val settingsButtonLabel: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.settings_title))
    }

    internal val openPdfButtonLabel: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.home_open_pdf_title))
    }

    /**
     * The LazyItemScope receiver fits it to an item slot of a lazy list, padded 24dp on the sides
     * and 8dp above and below.
     */
    internal val samplesHeader: @Composable LazyItemScope.() -> Unit = {
        Text(
            stringResource(R.string.course_section_samples),
            modifier = Modifier.padding(horizontal = 24.dp, vertical = 8.dp),
            style = MaterialTheme.typography.titleMedium,
        )
    }

    internal val chooseFieldLabel: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.course_field_choose), fontWeight = FontWeight.SemiBold)
    }

    /**
     * This has no scope receiver, so it fits any plain composable slot. It draws at 18dp, tinted
     * with the theme's onSurfaceVariant colour.
     */
    internal val closeIcon: @Composable () -> Unit = {
        Icon(
            Icons.Outlined.Close,
            contentDescription = stringResource(R.string.common_close),
            modifier = Modifier.size(18.dp),
            tint = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }

    /**
     * The Spacer has zero width, so the text begins at the row's leading edge.
     */
    internal val openSampleButtonLabel: @Composable RowScope.() -> Unit = {
        Spacer(Modifier.width(0.dp))
        Text(stringResource(R.string.library_sample_open))
    }
}

/*
 * Supplies fixed composable content for the theme suggestions section: four text labels and a
 * dismiss icon, each reading its string resource when composed. Because they are vals of an
 * object, every caller gets the same lambda instance each time.
 */
package com.bradania.zotero.themes

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import com.bradania.zotero.R

/**
 * Shared composable content of the theme suggestions section: the button
 * labels and the dismiss icon.
 */
@Suppress("MagicNumber")
object ThemeSuggestionsSectionSingletons {
    /**
     * Extends RowScope so it can fill Row-based content slots such as a button's; the three labels
     * below have the same shape.
     */
    val indexNowText: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.similar_index_now))
    }

    val openText: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.similar_open))
    }

    val desktopRowText: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.desktop_row))
    }

    val findText: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.themes_suggest_find))
    }

    /**
     * A plain composable rather than a RowScope extension; its content description comes from
     * resources, while its size and tint are fixed here.
     */
    val dismissIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Outlined.Close,
            contentDescription = stringResource(R.string.themes_suggest_dismiss),
            modifier = Modifier.size(18.dp),
            tint = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }
}

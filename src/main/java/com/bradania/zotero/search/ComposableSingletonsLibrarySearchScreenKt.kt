/*
 * Holds ready-made composable lambdas for icon and text slots on the library search screen. Each
 * is stored once as a field of a singleton object, so every caller reuses the same lambda
 * instance.
 */
package com.bradania.zotero.search

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ArrowBack
import androidx.compose.material.icons.outlined.AutoAwesome
import androidx.compose.material.icons.outlined.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.bradania.zotero.R

/**
 * Shared composable lambdas used by [LibrarySearchScreen].
 */
internal object ComposableSingletonsLibrarySearchScreenKt {
    /**
     * Unlike the other icons here, this arrow has a spoken description, so screen readers can
     * announce it.
     */
    val settingsBackIcon: @Composable () -> Unit = {
        Icon(Icons.AutoMirrored.Outlined.ArrowBack, contentDescription = stringResource(R.string.settings_back))
    }
    /**
     * As a RowScope extension it only fits row-shaped slots, such as a button's content; the text
     * sits 6 dp right of the 18 dp icon.
     */
    val aiOrganizeButtonLabel: @Composable RowScope.() -> Unit = {
        Icon(
            Icons.Outlined.AutoAwesome,
            contentDescription = null,
            modifier = Modifier.size(18.dp),
        )
        Text(
            stringResource(R.string.ai_organize_button),
            modifier = Modifier.padding(start = 6.dp),
        )
    }
    /**
     * A null contentDescription marks the icon as decorative for accessibility.
     */
    val searchIcon: @Composable () -> Unit = {
        Icon(Icons.Outlined.Search, contentDescription = null)
    }
    val xsearchHintText: @Composable () -> Unit = {
        Text(stringResource(R.string.xsearch_hint))
    }
}

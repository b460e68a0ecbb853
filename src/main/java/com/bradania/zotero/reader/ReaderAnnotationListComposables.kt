/*
 * Holds fixed composable pieces for the annotation list's search bar and its ink section. The
 * pieces with LazyItemScope receivers can be handed straight to a lazy list's item builder. The
 * others take no receiver, so they fit plain composable slots such as a placeholder or icon.
 */
package com.bradania.zotero.reader

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material.icons.outlined.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import com.bradania.zotero.R

internal object ReaderAnnotationListComposables {
    /**
     * maxLines = 1 keeps a long localized prompt on one line instead of wrapping.
     */
    val searchPromptText = @Composable { Text(stringResource(R.string.annotations_search_prompt), maxLines = 1) }

    /**
     * Decorative 18 dp icon, so its content description is null.
     */
    val searchIcon = @Composable {
        Icon(Icons.Outlined.Search, contentDescription = null, modifier = Modifier.size(18.dp))
    }

    val closeIcon = @Composable {
        // Unlike the search icon, it carries a localized content description, since no text label
        // accompanies it here.
        Icon(Icons.Outlined.Close, contentDescription = stringResource(R.string.common_close))
    }

    /**
     * Set apart from list rows by the theme's primary color and labelMedium style, with extra top
     * padding above it.
     */
    val inkSectionHeader: @Composable LazyItemScope.() -> Unit = {
        Text(
            text = stringResource(R.string.annotations_ink_section),
            modifier = Modifier.padding(start = 14.dp, top = 16.dp, end = 14.dp, bottom = 4.dp),
            color = MaterialTheme.colorScheme.primary,
            style = MaterialTheme.typography.labelMedium,
        )
    }

    /**
     * Passes the localized empty-ink string to ListNote.
     */
    val inkEmptyNote: @Composable LazyItemScope.() -> Unit = {
        ListNote(stringResource(R.string.annotations_ink_empty))
    }
}

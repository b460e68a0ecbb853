/*
 * Holds fixed composable lambdas for the reader's find controls, its page hint and its exit and
 * cancel buttons. Each lambda is created once, when the object is first used, so every caller
 * passes the same instance. Labels are looked up with stringResource each time a lambda composes,
 * so they follow the current configuration, and no lambda reads or keeps any state.
 */
package com.bradania.zotero.reader

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material.icons.outlined.KeyboardArrowDown
import androidx.compose.material.icons.outlined.KeyboardArrowUp
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import com.bradania.zotero.R

// Shared, state-free composable slots used by the reader's top and find bars.
internal object ComposableSingletonsReaderBars {
    val findHintPlaceholder: @Composable () -> Unit = @Composable {
        Text(text = stringResource(R.string.reader_find_hint))
    }

    val findPreviousIcon: @Composable () -> Unit = @Composable {
        Icon(Icons.Outlined.KeyboardArrowUp, contentDescription = stringResource(R.string.reader_find_prev))
    }

    val findNextIcon: @Composable () -> Unit = @Composable {
        Icon(Icons.Outlined.KeyboardArrowDown, contentDescription = stringResource(R.string.reader_find_next))
    }

    val findPageHintPlaceholder: @Composable () -> Unit = @Composable {
        Text(text = stringResource(R.string.reader_find_page_hint))
    }

    val findCloseIcon: @Composable () -> Unit = @Composable {
        Icon(Icons.Outlined.Close, contentDescription = stringResource(R.string.reader_find_close))
    }

    /**
     * The LazyItemScope receiver lets this be passed directly as a lazy list item's content. The
     * smaller body style and onSurfaceVariant colour set this no-results note apart from list
     * entries.
     */
    val inkNoHitsItem: @Composable LazyItemScope.() -> Unit = @Composable {
        Text(
            text = stringResource(R.string.reader_find_ink_no_hits),
            modifier = Modifier.padding(horizontal = 8.dp, vertical = 4.dp),
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }

    /**
     * The RowScope receiver matches a Material button's content slot, so the icon and label lay
     * out side by side.
     */
    val exitButtonContent: @Composable RowScope.() -> Unit = @Composable {
        // The description is null because the label composed next to it already names the button.
        Icon(Icons.Outlined.Close, contentDescription = null, modifier = Modifier.size(18.dp))
        // The start padding keeps the label 6dp clear of the 18dp icon.
        Text(
            text = stringResource(R.string.reader_exit),
            modifier = Modifier.padding(start = 6.dp),
        )
    }

    val cancelButtonContent: @Composable RowScope.() -> Unit = @Composable {
        Text(text = stringResource(R.string.reader_cancel))
    }
}

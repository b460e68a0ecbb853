/*
 * Holds shared composable lambdas that each draw one localized Text. Each lambda is typed as
 * RowScope content, so it can be passed straight into the content slot of a row-based composable
 * such as a button.
 */
package com.bradania.zotero.library

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.bradania.zotero.R

/**
 * hideLabel and closeLabel resolve the same common_close string. shareLabel and shareCardsLabel
 * share one string, as do cancelLabel and dismissLabel. Editing one of these resources therefore
 * changes both labels of its pair.
 */
internal object ComposableSingletonsPaperBatchDialogKt {
    internal val hideLabel: @Composable() (RowScope.() -> Unit) = {
        Text(text = stringResource(id = R.string.common_close))
    }

    internal val closeLabel: @Composable() (RowScope.() -> Unit) = {
        Text(text = stringResource(id = R.string.common_close))
    }

    internal val cancelLabel: @Composable() (RowScope.() -> Unit) = {
        Text(text = stringResource(id = R.string.settings_cancel))
    }

    internal val shareLabel: @Composable() (RowScope.() -> Unit) = {
        Text(text = stringResource(id = R.string.extract_batch_share))
    }

    internal val shareCardsLabel: @Composable() (RowScope.() -> Unit) = {
        Text(text = stringResource(id = R.string.extract_batch_share))
    }

    internal val dismissLabel: @Composable() (RowScope.() -> Unit) = {
        Text(text = stringResource(id = R.string.settings_cancel))
    }
}

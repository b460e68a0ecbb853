package com.bradania.zotero.library

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.bradania.zotero.R

/**
 * Each label lambda captures nothing, so one shared instance is reused on every recomposition
 * instead of being rebuilt.
 */
internal object ComposableSingletonsPaperBatchDialogKt {
    /**
     * Two vals share the close label, and likewise cancel and share; they are separate objects,
     * not aliases.
     */
    internal val lambda1024624185: @Composable() (RowScope.() -> Unit) = {
        Text(text = stringResource(id = R.string.common_close))
    }

    internal val lambda462470852: @Composable() (RowScope.() -> Unit) = {
        Text(text = stringResource(id = R.string.common_close))
    }

    internal val lambdaMinus1673412350: @Composable() (RowScope.() -> Unit) = {
        Text(text = stringResource(id = R.string.settings_cancel))
    }

    internal val lambdaMinus90935995: @Composable() (RowScope.() -> Unit) = {
        Text(text = stringResource(id = R.string.extract_batch_share))
    }

    internal val lambda1026277001: @Composable() (RowScope.() -> Unit) = {
        Text(text = stringResource(id = R.string.extract_batch_share))
    }

    internal val lambda1656887449: @Composable() (RowScope.() -> Unit) = {
        Text(text = stringResource(id = R.string.settings_cancel))
    }
}

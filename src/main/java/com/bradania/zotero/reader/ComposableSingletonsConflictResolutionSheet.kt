/*
 * Holds three reusable button-label lambdas, each showing one string resource as text: done, keep
 * all local and keep all remote.
 */
package com.bradania.zotero.reader

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

import com.bradania.zotero.R

/**
 * The RowScope receiver matches Material3 button content slots, so these lambdas can be passed
 * straight in as a button's content.
 */
internal val doneButtonContent: @Composable RowScope.() -> Unit = {
    Text(text = stringResource(R.string.account_done))
}

internal val keepAllLocalButtonContent: @Composable RowScope.() -> Unit = {
    Text(text = stringResource(R.string.conflict_keep_all_local))
}

internal val keepAllRemoteButtonContent: @Composable RowScope.() -> Unit = {
    Text(text = stringResource(R.string.conflict_keep_all_remote))
}

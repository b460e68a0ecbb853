/*
 * Defines shared composable lambdas for the sign-out labels, each resolving its text from string
 * resources when composed. All but one take a RowScope receiver, so they fit row-based content
 * slots.
 */
package com.bradania.zotero.settings

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.bradania.zotero.R

internal val signOutCancelLabel: @Composable RowScope.() -> Unit = {
    Text(
        text = stringResource(R.string.settings_cancel)
    )
}

internal val signOutKeepLabel: @Composable RowScope.() -> Unit = {
    Text(
        text = stringResource(R.string.account_sign_out_keep)
    )
}

internal val signOutButtonLabel: @Composable RowScope.() -> Unit = {
    Text(
        text = stringResource(R.string.settings_sign_out)
    )
}

/**
 * Shows the same text as the sign-out button label, but has no RowScope receiver, so it can fill a
 * slot outside a row.
 */
internal val signOutText: @Composable () -> Unit = {
    Text(
        text = stringResource(R.string.settings_sign_out)
    )
}

/**
 * Tinted with the theme's error color, which sets it apart from the keep label.
 */
internal val signOutDeleteLabel: @Composable RowScope.() -> Unit = {
    Text(
        text = stringResource(R.string.account_sign_out_delete),
        color = MaterialTheme.colorScheme.error
    )
}

/*
 * Provides the localized done text as a shared row-scoped composable lambda.
 */
package com.bradania.zotero.settings

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.bradania.zotero.R

/**
 * The text comes from resources when composed, not when this value is created.
 */
internal val accountDoneLabel: @Composable RowScope.() -> Unit = {
    Text(
        text = stringResource(R.string.account_done)
    )
}

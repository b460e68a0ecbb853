/*
 * Supplies the localized cancel text as a shared row-scoped composable lambda.
 */
package com.bradania.zotero.settings

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.bradania.zotero.R

/**
 * Created once at file level, so every caller passes the same lambda instance.
 */
internal val leaveOverlayCancelLabel: @Composable RowScope.() -> Unit = {
    Text(
        text = stringResource(R.string.settings_cancel)
    )
}

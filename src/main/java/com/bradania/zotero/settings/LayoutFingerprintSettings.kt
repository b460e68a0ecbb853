package com.bradania.zotero.settings

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.bradania.zotero.R

/**
 * Uses the same R.string.account_done as openSourceAccountDoneLabel, so editing that string
 * changes both labels.
 */
internal val layoutAccountDoneLabel: @Composable RowScope.() -> Unit = {
    Text(stringResource(id = R.string.account_done))
}

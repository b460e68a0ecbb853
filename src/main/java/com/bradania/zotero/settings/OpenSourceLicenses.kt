package com.bradania.zotero.settings

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.bradania.zotero.R

/**
 * A top-level val, so every caller reuses one lambda instance.
 */
internal val openSourceAccountDoneLabel: @Composable RowScope.() -> Unit = {
    Text(stringResource(id = R.string.account_done))
}

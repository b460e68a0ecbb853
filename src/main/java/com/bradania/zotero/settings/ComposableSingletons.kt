package com.bradania.zotero.settings

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.bradania.zotero.R

/**
 * Shared composable lambdas used by the WebDAV quick setup screen.
 */
object `ComposableSingletons$WebDavQuickSetupKt` {
    // Content of the cancel text button.
    internal val settingsCancelLabel: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.settings_cancel))
    }

    // Content of the dialog's cancel text button.
    internal val cancelLabel: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.cancel))
    }
}

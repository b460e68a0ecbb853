package com.bradania.zotero.settings

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.bradania.zotero.R

/**
 * The RowScope receiver matches the content slot of Material3 buttons, so these labels can be
 * passed straight in as a button's content. The string is looked up during composition, so it
 * follows locale changes.
 */
internal val webDavClearLabel: @Composable RowScope.() -> Unit = {
    Text(stringResource(id = R.string.webdav_clear))
}

internal val webDavVerifyLabel: @Composable RowScope.() -> Unit = {
    Text(stringResource(id = R.string.webdav_verify))
}

/**
 * These have no receiver, so they fit slots that take no RowScope, such as a text field's label.
 */
internal val webDavUrlLabel: @Composable () -> Unit = {
    Text(text = stringResource(id = R.string.webdav_url))
}

internal val webDavUsernameLabel: @Composable () -> Unit = {
    Text(text = stringResource(id = R.string.webdav_username))
}

internal val webDavPasswordLabel: @Composable () -> Unit = {
    Text(text = stringResource(id = R.string.webdav_password))
}

internal val webDavPasswordSavedLabel: @Composable () -> Unit = {
    Text(text = stringResource(id = R.string.webdav_password_saved))
}

internal val webDavCreateDirActionLabel: @Composable RowScope.() -> Unit = {
    Text(stringResource(id = R.string.webdav_create_dir_action))
}

internal val settingsCancelLabel: @Composable RowScope.() -> Unit = {
    Text(stringResource(id = R.string.settings_cancel))
}

internal val linkedBaseClearLabel: @Composable RowScope.() -> Unit = {
    Text(stringResource(id = R.string.linked_base_clear))
}

internal val linkedBaseChooseLabel: @Composable RowScope.() -> Unit = {
    Text(stringResource(id = R.string.linked_base_choose))
}

package com.bradania.zotero.handoff

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.bradania.zotero.R

/**
 * Close icon content for the handoff views.
 */
private val closeIcon: @Composable () -> Unit = {
    Icon(
        Icons.Outlined.Close,
        contentDescription = stringResource(R.string.common_close),
    )
}

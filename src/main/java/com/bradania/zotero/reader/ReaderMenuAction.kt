/*
 * Holds one reader menu entry's label, icon, flags, optional badge and hint, and click action.
 */
package com.bradania.zotero.reader

import androidx.compose.ui.graphics.vector.ImageVector

import com.bradania.zotero.help.HintId

/**
 * Defaults make an enabled, inactive entry; onClick is last, so callers can pass a trailing
 * lambda.
 */
class ReaderMenuAction(
    val label: String,
    val icon: ImageVector,
    val enabled: Boolean = true,
    val active: Boolean = false,
    val badge: String? = null,
    val hint: HintId? = null,
    val onClick: () -> Unit,
)

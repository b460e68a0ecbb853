package com.bradania.zotero.help

import androidx.annotation.StringRes
import androidx.compose.ui.graphics.vector.ImageVector

/**
 * A single FAQ entry. [action], when set, renders an inline button under the answer.
 */
data class FaqItem(
    val number: String,
    val icon: ImageVector,
    @param:StringRes val title: Int,
    @param:StringRes val body: Int,
    val action: FaqAction? = null,
)

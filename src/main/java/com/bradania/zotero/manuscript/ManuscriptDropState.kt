package com.bradania.zotero.manuscript

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/** Whether a drag is currently hovering the drop target. */
class ManuscriptDropState {
    /**
     * This is backed by Compose state, so readers recompose when it flips.
     */
    var hovering by mutableStateOf(false)
}

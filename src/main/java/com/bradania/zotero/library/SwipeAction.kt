package com.bradania.zotero.library

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector

/**
 * An action revealed by swiping a row: its [icon] drawn in [tint], and [perform], run when it is chosen.
 */
internal class SwipeAction(val icon: ImageVector, val tint: Color, val perform: () -> Unit)

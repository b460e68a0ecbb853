package com.bradania.zotero.reader

import androidx.compose.ui.graphics.vector.ImageVector

/** An action shown in the bar's overflow menu. */
class BarOverflowAction(val label: String, val icon: ImageVector, val onClick: () -> Unit)

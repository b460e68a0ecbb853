package com.bradania.zotero.help

import androidx.compose.ui.graphics.vector.ImageVector

// One icon/label row of a help legend.
data class LegendRow(val icon: ImageVector, val label: Int)

package com.bradania.zotero.help

import androidx.annotation.StringRes

/**
 * IconLegend.groupsShown copies groups with filtered rows when there is no library account.
 */
data class LegendGroup(
    /** Überschrift — der Ort, an dem die Symbole wohnen. */
    @param:StringRes val title: Int,
    val rows: List<LegendRow>,
)

package com.bradania.zotero.reader

/**
 * A layout of the bar: whether it is folded, its button style, and whether [preview] is shown.
 * [CHOICES] lists the layouts that can be picked.
 */
class BarLayout(val folded: Boolean, val style: BarStyle, val preview: Boolean = false) {
    companion object {
        /**
         * Only the first choice shows a preview.
         */
        val CHOICES: List<BarLayout> =
            listOf(
                BarLayout(folded = false, style = BarStyle.LABELLED, preview = true),
                BarLayout(folded = false, style = BarStyle.LABELLED),
                BarLayout(folded = true, style = BarStyle.LABELLED),
                BarLayout(folded = true, style = BarStyle.TIGHT),
                BarLayout(folded = true, style = BarStyle.ICONS),
            )
    }
}

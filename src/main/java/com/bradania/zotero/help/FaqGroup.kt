package com.bradania.zotero.help

import androidx.annotation.StringRes

/** A titled group of FAQ items, rendered under its own heading. */
data class FaqGroup(
    @param:StringRes val title: Int,
    val items: List<FaqItem>,
)

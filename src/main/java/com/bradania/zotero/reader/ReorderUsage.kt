package com.bradania.zotero.reader

import com.bradania.zotero.observability.Analytics

/** Records drag-reorder usage through [Analytics]. */
object ReorderUsage {
    /** Records one reorder as a [Analytics.Setting.REORDER] setting change. */
    fun moved(target: ReorderTarget, input: ReorderInput) =
        Analytics.settingChanged(Analytics.Setting.REORDER, value(target, input))

    /** Names the reorder as `{target}_{input}`. */
    fun value(target: ReorderTarget, input: ReorderInput) = "${target.wire}_${input.wire}"
}

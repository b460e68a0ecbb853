/*
 * Stores each emitted pair in the preview, with the first value as the scroll anchor and the
 * second as its offset.
 */
package com.bradania.zotero.manuscript

import com.bradania.zotero.companion.ManuscriptPreview
import kotlinx.coroutines.flow.FlowCollector

internal class ScrollAnchorCollector(private val preview: ManuscriptPreview) : FlowCollector<Pair<Int, Int>> {
    override suspend fun emit(value: Pair<Int, Int>) {
        preview.scrollAnchor = value.first; preview.scrollOffset = value.second
    }
}

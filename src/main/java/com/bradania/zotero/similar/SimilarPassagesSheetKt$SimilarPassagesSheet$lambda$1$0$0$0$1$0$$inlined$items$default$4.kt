package com.bradania.zotero.similar

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.bradania.zotero.ui.HorizontalDivider

@Composable
fun LazyItemScope.SimilarPassageItem(
    index: Int,
    items: List<SimilarPassages.Result>,
    canOpenBeside: Boolean,
    onOpen: (String, Int) -> Unit,
) {
    val result = items[index]
    ResultRow(result = result, canOpenBeside = canOpenBeside, onOpen = onOpen)
    // Every row gets a divider after it, including the last one.
    HorizontalDivider()
}

package com.bradania.zotero.similar

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ManageSearch
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import com.bradania.zotero.R

// Button content for the find-similar entry: the ManageSearch glyph plus its label.
internal val FindSimilarContent: @Composable RowScope.() -> Unit = {
    Icon(Icons.Outlined.ManageSearch, contentDescription = null, modifier = Modifier.size(18.dp))
    Text(stringResource(R.string.similar_find), modifier = Modifier.padding(start = 6.dp))
}

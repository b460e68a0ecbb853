package com.bradania.zotero.reader

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Cancel
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

import com.bradania.zotero.R

/* Begin AnnotationFilterBar composers */
internal val clearFilterIcon: @Composable () -> Unit = {
    Icon(
        imageVector = Icons.Outlined.Cancel,
        contentDescription = stringResource(R.string.annotations_filter_clear),
        tint = MaterialTheme.colorScheme.onSurfaceVariant
    )
}
/* End AnnotationFilterBar composers */

package com.bradania.zotero.reader

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

import com.bradania.zotero.R

/* Begin AnnotationBodyDialog composers */
internal val cancelButtonContent: @Composable RowScope.() -> Unit = {
    Text(text = stringResource(R.string.reader_cancel))
}
/* End AnnotationBodyDialog composers */

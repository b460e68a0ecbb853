/*
 * Holds one row-scoped composable that shows the common OK text, sized to a button's content slot.
 */
package com.bradania.zotero.help

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

import com.bradania.zotero.R

object `ComposableSingletons$HintAnchorKt` {
  internal val commonOkLabel: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.common_ok))
  }
}

/*
 * Holds four row-scoped composable lambdas, each showing a single string resource as text: the
 * search title, more help, close, and the desktop row label. The RowScope receiver fits them to
 * slots such as button content.
 */
package com.bradania.zotero.help

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

import com.bradania.zotero.R

object `ComposableSingletons$WhatsNewDialogKt` {
  internal val xsearchTitleLabel: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.xsearch_title))
  }

  internal val helpMoreLabel: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.help_more))
  }

  internal val commonCloseLabel: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.common_close))
  }

  internal val desktopRowLabel: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.desktop_row))
  }
}

package com.bradania.zotero.help

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

import com.bradania.zotero.R

/**
 * These are vals on an object, so each label lambda is created once and the same instance is
 * reused on every composition.
 */
object `ComposableSingletons$WhatsNewDialogKt` {
  internal val `lambda$_915939437`: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.xsearch_title))
  }

  internal val `lambda$_677073004`: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.help_more))
  }

  internal val `lambda$_385447544`: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.common_close))
  }

  internal val `lambda$_1154805870`: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.desktop_row))
  }
}

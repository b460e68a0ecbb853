/*
 * Holds fixed composable lambdas that each show one localized string resource in a Text. As vals
 * of an object they are created once and shared, so every caller passes the same lambda instance.
 */
package com.bradania.zotero.library

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

/**
 * A struct to hold the lambdas for the "SyncDetailsDialog" composable singleton.
 */
internal object `ComposableSingletons$SyncDetailsDialogKt` {
  /**
   * Has no receiver, so it fits plain composable slots, unlike the RowScope labels below.
   */
  internal val librarySyncDetailsText: @Composable () -> Unit = @Composable {
      Text(text = stringResource(id = com.bradania.zotero.R.string.library_sync_details))
  }

  /**
   * The RowScope receiver matches the content type of Material3 buttons; the body never uses it.
   */
  internal val commonCloseLabel: @Composable RowScope.() -> Unit = @Composable {
    Text(text = stringResource(id = com.bradania.zotero.R.string.common_close))
  }

  internal val librarySyncDetailsRecountLabel: @Composable RowScope.() -> Unit = @Composable {
    Text(
      text = stringResource(id = com.bradania.zotero.R.string.library_sync_details_recount)
    )
  }

  /**
   * Reads library_close, a separate resource from the common_close used by commonCloseLabel.
   */
  internal val libraryCloseLabel: @Composable RowScope.() -> Unit = @Composable {
    Text(text = stringResource(id = com.bradania.zotero.R.string.library_close))
  }

  internal val librarySyncDetailsRefreshLabel: @Composable RowScope.() -> Unit = @Composable {
    Text(text = stringResource(id = com.bradania.zotero.R.string.library_sync_details_refresh))
  }

  internal val librarySyncDetailsTitleText: @Composable () -> Unit = @Composable {
    Text(text = stringResource(id = com.bradania.zotero.R.string.library_sync_details_title))
  }
}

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
   * Held once and reused, yet stringResource still runs at each composition, so the text follows
   * locale changes.
   */
  internal val `lambda$_1201261715`: @Composable () -> Unit = @Composable {
      Text(text = stringResource(id = com.bradania.zotero.R.string.library_sync_details))
  }

  /**
   * The RowScope receiver means this can only be called where a Row scope is supplied.
   */
  internal val `lambda$471128934`: @Composable RowScope.() -> Unit = @Composable {
    Text(text = stringResource(id = com.bradania.zotero.R.string.common_close))
  }

  internal val `lambda$_235467672`: @Composable RowScope.() -> Unit = @Composable {
    Text(
      text = stringResource(id = com.bradania.zotero.R.string.library_sync_details_recount)
    )
  }

  internal val `lambda$1408226503`: @Composable RowScope.() -> Unit = @Composable {
    Text(text = stringResource(id = com.bradania.zotero.R.string.library_close))
  }

  internal val `lambda$_684120377`: @Composable RowScope.() -> Unit = @Composable {
    Text(text = stringResource(id = com.bradania.zotero.R.string.library_sync_details_refresh))
  }

  internal val `lambda$903771450`: @Composable () -> Unit = @Composable {
    Text(text = stringResource(id = com.bradania.zotero.R.string.library_sync_details_title))
  }
}

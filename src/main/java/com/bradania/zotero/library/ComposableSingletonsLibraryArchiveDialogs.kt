/*
 * Holds fixed composable lambdas that draw localized text for the archive export and import
 * dialogs: receiver-scoped ones for button labels and plain ones for titles. As object-level vals,
 * each lambda is built once when the object initializes, so every read returns the same instance.
 */
package com.bradania.zotero.library

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.ui.res.stringResource

import com.bradania.zotero.R

import androidx.compose.runtime.Composable

internal object ComposableSingletonsLibraryArchiveDialogs {
  /**
   * The RowScope receiver matches the content slot shape of Material 3 buttons.
   */
  val exportActionLabel: @Composable RowScope.() -> Unit = {
    Text(text = stringResource(R.string.archive_export_action))
  }

  /**
   * Shares its cancel string with importCancelLabel.
   */
  val exportCancelLabel: @Composable RowScope.() -> Unit = {
    Text(text = stringResource(R.string.settings_cancel))
  }

  val importApplyLabel: @Composable RowScope.() -> Unit = {
    Text(text = stringResource(R.string.reader_import_apply))
  }

  val importCancelLabel: @Composable RowScope.() -> Unit = {
    Text(text = stringResource(R.string.settings_cancel))
  }

  val importExitLabel: @Composable RowScope.() -> Unit = {
    Text(text = stringResource(R.string.reader_exit))
  }

  /**
   * Titles take no receiver, fitting a plain composable slot.
   */
  val exportTitle: @Composable () -> Unit = {
    Text(text = stringResource(R.string.archive_export_title))
  }

  val importTitle: @Composable () -> Unit = {
    Text(text = stringResource(R.string.archive_import_title))
  }
}

/*
 * Holds the section's text labels as composable lambdas created once in an object, so every use
 * passes the same instance. Each one only shows a string resource in a Text.
 */
package com.bradania.zotero.settings

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.bradania.zotero.R

internal object PaperRenameSettingsSectionSingletons {
  val clearFolderLabel: @Composable (RowScope.() -> Unit) = @Composable {
    Text(text = stringResource(R.string.settings_watched_folder_clear))
  }

  val chooseFolderLabel: @Composable (RowScope.() -> Unit) = @Composable {
    Text(text = stringResource(R.string.settings_watched_folder_choose))
  }

  /**
   * Unlike the other labels, this one has no RowScope receiver, so it fits a slot typed as a plain
   * composable function.
   */
  val renameTemplateLabel: @Composable () -> Unit = @Composable {
    Text(text = stringResource(R.string.settings_rename_template))
  }

  val resetTemplateLabel: @Composable (RowScope.() -> Unit) = @Composable {
    Text(text = stringResource(R.string.settings_rename_template_reset))
  }

  val renameTokensLabel: @Composable (RowScope.() -> Unit) = @Composable {
    Text(text = stringResource(R.string.settings_rename_tokens))
  }
}

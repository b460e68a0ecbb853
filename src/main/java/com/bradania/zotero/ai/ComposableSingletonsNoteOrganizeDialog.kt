/*
 * Holds ready-made composable lambdas for the AI note-organizing dialog: list items for a lazy
 * list (LazyItemScope) and button contents (RowScope). Each is stored once as a property of a
 * single object, so callers pass the same lambda instance on every recomposition instead of
 * building new ones. Labels resolve string resources when composed, so they follow the current
 * locale.
 */
package com.bradania.zotero.ai

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.AutoAwesome
import androidx.compose.material.icons.outlined.Lightbulb
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.bradania.zotero.R
import com.bradania.zotero.settings.TranslationModelSection

internal object ComposableSingletonsNoteOrganizeDialog {
  /**
   * Top padding of 24dp separates the title from whatever sits above it in the list.
   */
  internal val aiOrganizeTitleItem: @Composable (LazyItemScope.() -> Unit) = {
    Text(
      text = stringResource(R.string.ai_organize_title),
      modifier = Modifier.padding(top = 24.0.dp),
      fontWeight = FontWeight.SemiBold,
      style = MaterialTheme.typography.titleLarge,
    )
  }

  /**
   * Because TranslationModelSection is called inside this Column, any sibling nodes it emits are
   * spaced 8dp apart.
   */
  internal val translationModelItem: @Composable (LazyItemScope.() -> Unit) = {
    Column(
      verticalArrangement = Arrangement.spacedBy(8.0.dp),
    ) {
      TranslationModelSection(false, null, null)
    }
  }

  /**
   * The icon's content description is null, so only the text label is announced by accessibility
   * services; the 8dp start padding spaces it from the 18dp icon.
   */
  internal val aiOrganizeRunLabel: @Composable (RowScope.() -> Unit) = {
    Icon(
      imageVector = Icons.Outlined.AutoAwesome,
      contentDescription = null,
      modifier = Modifier.size(18.0.dp),
    )
    Text(
      text = stringResource(R.string.ai_organize_run),
      modifier = Modifier.padding(start = 8.0.dp),
    )
  }

  internal val settingsCancelLabel: @Composable (RowScope.() -> Unit) = {
    Text(
      text = stringResource(R.string.settings_cancel),
    )
  }

  internal val aiOrganizeRetryLabel: @Composable (RowScope.() -> Unit) = {
    Text(
      text = stringResource(R.string.ai_organize_retry),
    )
  }

  /**
   * Reuses the GroupHeading composable in this package to head items that belong to no group.
   */
  internal val aiOrganizeUnplacedItem: @Composable (LazyItemScope.() -> Unit) = {
    GroupHeading(stringResource(R.string.ai_organize_unplaced), false)
  }

  /**
   * No Spacer import is present, so this resolves to a same-package function taking no arguments.
   */
  internal val spacerItem: @Composable (LazyItemScope.() -> Unit) = {
    Spacer()
  }

  internal val commonCloseLabel: @Composable (RowScope.() -> Unit) = {
    Text(
      text = stringResource(R.string.common_close),
    )
  }

  internal val aiOrganizeOpenThemeLabel: @Composable (RowScope.() -> Unit) = {
    Text(
      text = stringResource(R.string.ai_organize_open_theme),
    )
  }

  /**
   * Follows the same icon-plus-text layout as the run label, with a different icon and string.
   */
  internal val aiOrganizeSaveLabel: @Composable (RowScope.() -> Unit) = {
    Icon(
      imageVector = Icons.Outlined.Lightbulb,
      contentDescription = null,
      modifier = Modifier.size(18.0.dp),
    )
    Text(
      text = stringResource(R.string.ai_organize_save),
      modifier = Modifier.padding(start = 8.0.dp),
    )
  }

  internal val aiOrganizeAgainLabel: @Composable (RowScope.() -> Unit) = {
    Text(
      text = stringResource(R.string.ai_organize_again),
    )
  }
}

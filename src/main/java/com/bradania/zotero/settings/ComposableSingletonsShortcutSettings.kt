package com.bradania.zotero.settings

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.RestartAlt
import androidx.compose.material.icons.outlined.Undo
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import com.bradania.zotero.R

/**
 * Shared composable lambdas for the shortcut settings screen: button labels
 * and the reset icon.
 */
internal object `ComposableSingletons$ShortcutSettingsKt` {
  /**
   * Each val is created once with the object, so every recomposition reuses the same lambda
   * instance. The RowScope receiver lets these fill Button-style content slots.
   */
  internal val `lambda$_107244399`: @Composable() (RowScope.() -> Unit) =
    @Composable { Text(stringResource(R.string.reader_cancel)) }

  internal val `lambda$599842758`: @Composable() (RowScope.() -> Unit) =
    @Composable { Text(stringResource(R.string.reader_cancel)) }

  /**
   * The description comes from a string resource so screen readers announce the reset action.
   * 18.dp overrides Icon's default 24.dp size.
   */
  internal val `lambda$691549086`: @Composable() (() -> Unit) = @Composable { Icon(
      imageVector = Icons.Outlined.RestartAlt,
      contentDescription = stringResource(R.string.keys_reset), modifier = Modifier.size(18.dp)) }

  internal val `lambda$334476310`: @Composable() (RowScope.() -> Unit) =
    @Composable { Text(stringResource(R.string.keys_record_reassign)) }

  internal val `lambda$1451676850`: @Composable() (RowScope.() -> Unit) =
    @Composable { Text(stringResource(R.string.keys_reset_all)) }

  /**
   * Same label as lambda$334476310, held as a separate instance.
   */
  internal val `lambda$1385840648`: @Composable() (RowScope.() -> Unit) =
    @Composable { Text(stringResource(R.string.keys_record_reassign)) }

  internal val `lambda$_2014113651`: @Composable() (RowScope.() -> Unit) =
    @Composable { Text(stringResource(R.string.keys_reset)) }

  internal val `lambda$1738292205`: @Composable() (RowScope.() -> Unit) =
    @Composable { Text(stringResource(R.string.generic_cancel)) }

  /** The undo icon of a customised row's reset button, drawn at 18.dp like the reset icon above. */
  internal val `lambda$_422016488`: @Composable() (() -> Unit) = @Composable { Icon(
      Icons.Outlined.Undo,
      contentDescription = stringResource(R.string.keys_reset), modifier = Modifier.size(18.dp)) }

  internal val `lambda$905528871`: @Composable() (RowScope.() -> Unit) =
    @Composable { Text(stringResource(R.string.keys_record_take)) }
}

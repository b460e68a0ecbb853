/*
 * Holds the shortcut settings screen's button labels and icons as composable lambdas. Each is
 * created once with the object and reused wherever a slot asks for it. Label lambdas take a
 * RowScope receiver, so they fit Material 3 button content slots, while the two icon lambdas take
 * no receiver. Every lambda reads its text through stringResource when it is composed, so its
 * string comes from the current resources rather than being fixed when the object is created.
 */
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
   * Shows reader_cancel, the same text that spareReaderCancelLabel below shows as a separate
   * instance.
   */
  internal val readerCancelLabel: @Composable() (RowScope.() -> Unit) =
    @Composable { Text(stringResource(R.string.reader_cancel)) }

  internal val spareReaderCancelLabel: @Composable() (RowScope.() -> Unit) =
    @Composable { Text(stringResource(R.string.reader_cancel)) }

  /**
   * Drawn at 18.dp; its content description reuses keys_reset, so accessibility services announce
   * the reset label rather than an icon name.
   */
  internal val restartAltIcon: @Composable() (() -> Unit) = @Composable { Icon(
      imageVector = Icons.Outlined.RestartAlt,
      contentDescription = stringResource(R.string.keys_reset), modifier = Modifier.size(18.dp)) }

  internal val keysRecordReassignLabel: @Composable() (RowScope.() -> Unit) =
    @Composable { Text(stringResource(R.string.keys_record_reassign)) }

  internal val keysResetAllLabel: @Composable() (RowScope.() -> Unit) =
    @Composable { Text(stringResource(R.string.keys_reset_all)) }

  /**
   * Same label as keysRecordReassignLabel, held as a separate instance.
   */
  internal val spareKeysRecordReassignLabel: @Composable() (RowScope.() -> Unit) =
    @Composable { Text(stringResource(R.string.keys_record_reassign)) }

  /**
   * Uses the same keys_reset string that both icons give as their content description.
   */
  internal val keysResetLabel: @Composable() (RowScope.() -> Unit) =
    @Composable { Text(stringResource(R.string.keys_reset)) }

  /**
   * Uses generic_cancel, a different resource from the reader_cancel labels above.
   */
  internal val genericCancelLabel: @Composable() (RowScope.() -> Unit) =
    @Composable { Text(stringResource(R.string.generic_cancel)) }

  /** The undo icon of a customised row's reset button, drawn at 18.dp like the reset icon above. */
  internal val undoIcon: @Composable() (() -> Unit) = @Composable { Icon(
      Icons.Outlined.Undo,
      contentDescription = stringResource(R.string.keys_reset), modifier = Modifier.size(18.dp)) }

  internal val keysRecordTakeLabel: @Composable() (RowScope.() -> Unit) =
    @Composable { Text(stringResource(R.string.keys_record_take)) }
}

/*
 * Holds reusable composable lambdas for button and icon content: a share icon with the send label,
 * a short text-only send label, and two close icons. Each is stored once as a field, so callers
 * hand the same lambda instance to a slot such as a button's content or an icon parameter.
 */
package com.bradania.zotero.help

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material.icons.outlined.Share
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import com.bradania.zotero.R

object `ComposableSingletons$DesktopLinkViewsKt` {
  /**
   * The icon has a null content description because the text beside it names the action; the 8dp
   * spacer sets the gap between the 18dp icon and the label.
   */
  internal val desktopSendLabel: @Composable RowScope.() -> Unit = {
    Icon(
      imageVector = Icons.Outlined.Share,
      contentDescription = null,
      modifier = Modifier.size(18.dp),
    )
    Spacer(modifier = Modifier.width(8.dp))
    Text(stringResource(R.string.desktop_send))
  }

  internal val desktopSendShortLabel: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.desktop_send_short))
  }

  /**
   * Keeps the icon's default size and tint.
   */
  internal val commonCloseIcon: @Composable () -> Unit = {
    Icon(
      imageVector = Icons.Outlined.Close,
      contentDescription = stringResource(R.string.common_close),
    )
  }

  /**
   * Same close icon as commonCloseIcon, drawn smaller at 18dp and tinted with the theme's
   * onSurfaceVariant colour.
   */
  internal val unlockedNoteCloseIcon: @Composable () -> Unit = {
    Icon(
      imageVector = Icons.Outlined.Close,
      contentDescription = stringResource(R.string.common_close),
      modifier = Modifier.size(18.dp),
      tint = MaterialTheme.colorScheme.onSurfaceVariant,
    )
  }
}

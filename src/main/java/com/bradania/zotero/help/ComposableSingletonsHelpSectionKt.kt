/*
 * Holds composable lambdas for three slots: the icon legend list inside an animated visibility
 * block, the share icon with the short send label, and a switch whose checked state is read from
 * HintCenter.disabled.
 */
package com.bradania.zotero.help

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Share
import androidx.compose.material3.Icon
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.foundation.layout.padding
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import com.bradania.zotero.R

object `ComposableSingletons$HelpSectionKt` {
  /**
   * The AnimatedVisibilityScope receiver means this lambda only fits the content slot of an
   * AnimatedVisibility block.
   */
  internal val iconLegend: @Composable AnimatedVisibilityScope.() -> Unit = {
    IconLegendList()
  }

  /**
   * The 8dp gap here is start padding on the text rather than a separate spacer.
   */
  internal val desktopSendShortLabel: @Composable RowScope.() -> Unit = {
    Icon(
      imageVector = Icons.Outlined.Share,
      contentDescription = null,
      modifier = Modifier.size(18.dp),
    )
    Text(
      text = stringResource(R.string.desktop_send_short),
      modifier = Modifier.padding(start = 8.dp),
    )
  }

  // Read-only switch showing whether hints are disabled
  internal val hintsOffSwitch: @Composable () -> Unit = {
    Switch(
      checked = HintCenter.disabled,
      onCheckedChange = null,
    )
  }
}

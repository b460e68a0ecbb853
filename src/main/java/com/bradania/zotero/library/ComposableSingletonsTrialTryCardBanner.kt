/*
 * Holds two fixed composable lambdas that draw the outlined Material Close icon at different
 * sizes, tints and descriptions. Each is built once with the object and reused wherever it is
 * passed.
 */
package com.bradania.zotero.library

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

/**
 * A struct to hold the lambdas for the "TrialTryCardBanner" composable singleton.
 */
object `ComposableSingletons$TrialTryCardBannerKt` {
  /**
   * Drawn at 18 dp in the theme's onSurfaceVariant color, with the shared common_close string as
   * its description.
   */
  internal val `lambda$1286448935`: @Composable () -> Unit = @Composable {
    Icon(
      imageVector = Icons.Outlined.Close,
      contentDescription =
        stringResource(
          id = com.bradania.zotero.R.string.common_close,
        ),
      modifier = Modifier.size(size = 18.dp),
      tint = MaterialTheme.colorScheme.onSurfaceVariant,
    )
  }

  /**
   * Drawn at 16 dp with no tint argument, so Icon falls back to its default content color.
   */
  internal val `lambda$_1529073860`: @Composable () -> Unit = @Composable {
    Icon(
      Icons.Outlined.Close,
      contentDescription = stringResource(id = com.bradania.zotero.R.string.library_try_card_dismiss_cd),
      modifier = Modifier.size(size = 16.dp),
    )
  }
}

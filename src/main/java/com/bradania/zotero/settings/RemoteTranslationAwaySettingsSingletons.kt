/*
 * Holds one check label as a single shared composable lambda; its RowScope receiver suits
 * row-scoped slots such as button content.
 */
package com.bradania.zotero.settings

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.bradania.zotero.R

internal object RemoteTranslationAwaySettingsSingletons {
  val checkLabel: @Composable (RowScope.() -> Unit) = @Composable {
    Text(text = stringResource(R.string.remote_away_check))
  }
}

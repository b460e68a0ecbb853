/*
 * Keeps the back icon as one shared composable lambda; the auto-mirrored arrow flips in
 * right-to-left layouts, and the string resource supplies its accessibility description.
 */
package com.bradania.zotero.settings

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.bradania.zotero.R

internal object SettingsScreenSingletons {
  val backIcon: @Composable () -> Unit = @Composable {
    Icon(
      imageVector = Icons.AutoMirrored.Outlined.ArrowBack,
      contentDescription = stringResource(R.string.settings_back))
  }
}

/*
 * Holds fixed composable lambdas for library banners: two cancel labels, a close icon, a
 * stranded-export label and a WebDAV set-up label. Each is built once at object initialization and
 * reused on every read. The text is resolved from string resources when the lambda runs, so it
 * follows the current locale.
 */
package com.bradania.zotero.library

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight

import com.bradania.zotero.R

internal object ComposableSingletonsLibraryBanners {
  val cancelLabel: @Composable RowScope.() -> Unit = {
    Text(text = stringResource(R.string.reader_cancel))
  }

  /**
   * Same content as cancelLabel, but a separate instance.
   */
  val secondaryCancelLabel: @Composable RowScope.() -> Unit = {
    Text(text = stringResource(R.string.reader_cancel))
  }

  /**
   * The tint is read from the current theme each time this runs, and the content description
   * labels the icon for accessibility.
   */
  val closeIcon: @Composable () -> Unit = {
    Icon(imageVector = Icons.Outlined.Close, contentDescription = stringResource(R.string.common_close), tint = MaterialTheme.colorScheme.onSurfaceVariant)
  }

  val strandedExportLabel: @Composable RowScope.() -> Unit = {
    Text(text = stringResource(R.string.library_stranded_export))
  }

  /**
   * SemiBold makes this the only label here with a non-default font weight.
   */
  val webdavSetUpLabel: @Composable RowScope.() -> Unit = {
    Text(text = stringResource(R.string.webdav_set_up), fontWeight = FontWeight.SemiBold)
  }
}

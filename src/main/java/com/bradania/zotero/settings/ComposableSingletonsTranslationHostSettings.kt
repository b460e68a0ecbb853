/*
 * Provides the translation host settings screen's button texts as composable lambdas. Each is
 * created once and reused, and each has a RowScope receiver so it can fill a button's content
 * slot.
 */
package com.bradania.zotero.settings

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

import com.bradania.zotero.R

/**
 * Shared composable button labels for the translation host settings screen.
 */
internal object `ComposableSingletons$TranslationHostSettingsKt` {
  internal val readerTranslationHostUnpairLabel: @Composable() (RowScope.() -> Unit) =
    @Composable { Text(stringResource(R.string.reader_translation_host_unpair)) }

  /**
   * Takes the platform's android.R.string.cancel rather than an app string, unlike
   * readerTranslationHostCancelLabel below.
   */
  internal val cancelLabel: @Composable() (RowScope.() -> Unit) =
    @Composable { Text(stringResource(android.R.string.cancel)) }

  internal val readerTranslationHostForgetLabel: @Composable() (RowScope.() -> Unit) =
    @Composable { Text(stringResource(R.string.reader_translation_host_forget)) }

  internal val readerTranslationHostCancelLabel: @Composable() (RowScope.() -> Unit) =
    @Composable { Text(stringResource(R.string.reader_translation_host_cancel)) }
}

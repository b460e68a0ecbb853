package com.bradania.zotero.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.LocalConfiguration
import java.util.Locale

/**
 * The app-wide locale, observed via Compose so UI re-renders when it changes.
 */
@Composable
fun appLocale(): Locale =
    LocalConfiguration.current.locales.get(0)

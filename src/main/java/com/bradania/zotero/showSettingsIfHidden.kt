package com.bradania.zotero

import androidx.compose.runtime.MutableState
import com.bradania.zotero.settings.SettingsCategory

/** Clears the selected settings category while settings are not shown. */
internal fun showSettingsIfHidden(
    showSettings: MutableState<Boolean>,
    settingsCategory: MutableState<SettingsCategory?>,
) { if (!showSettings.value) settingsCategory.value = null }

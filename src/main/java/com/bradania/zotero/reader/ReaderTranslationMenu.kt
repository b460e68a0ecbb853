package com.bradania.zotero.reader

import androidx.compose.runtime.Stable

/**
 * State and actions of the translation menu.
 */
@Stable
internal class ReaderTranslationMenu(
    val inPlaceShown: Boolean,
    val twinShown: Boolean,
    val twinAvailable: Boolean,
    val onToggleInPlace: () -> Unit,
    val onToggleTwin: () -> Unit,
    val onOpenSettings: () -> Unit,
    val onRedo: (() -> Unit)?,
)

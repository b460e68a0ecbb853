package com.bradania.zotero.reading

/**
 * The translation-controls bundle a reader menu shows.
 *
 * [shownOn] is the switch state the menu displays. [onToggle] decides nothing
 * itself - it hands the tap to the host. [onOpenSettings] opens the translation
 * settings, and [onRedo] redoes the open publication's translation.
 */
class ReadingTranslationMenu(
    val shownOn: Boolean,
    val onToggle: () -> Unit,
    val onOpenSettings: () -> Unit,
    val onRedo: () -> Unit,
)

package com.bradania.zotero.companion

import com.bradania.zotero.export.NotesFolderDisk

/**
 * Where themes resolved to live: [disk] is the reader/writer view over the folder, [chosen] tells
 * whether the user picked it, and [appFolder] is the app's default folder.
 */
class ThemePlace(
    val disk: NotesFolderDisk,
    val appFolder: NotesFolderDisk,
    val chosen: Boolean,
    val unreachable: Boolean = false,
    val folderName: String? = null,
)

package com.bradania.zotero.companion

import com.bradania.zotero.export.NotesFolderDisk
import com.bradania.zotero.zotero.ThemeHistory

/** Exposes a notes folder's files (not its subfolders) to the theme history. */
internal class KeepHistoryFolder(
    private val folder: NotesFolderDisk
) : ThemeHistory.Folder {
    /**
     * An unlistable folder gives null here, not an empty list.
     */
    override fun names(): List<String>? = folder.list()?.filter { !it.isFolder }?.map { it.name }
    override fun create(name: String, bytes: ByteArray): Boolean = folder.create(name, bytes)
    override fun delete(name: String): Boolean = folder.delete(name)
}

package com.bradania.zotero.export

/**
 * Synchronous file operations under one notes folder; [folder] opens a subfolder.
 * Names are relative to this folder.
 */
interface NotesFolderDisk {
    /** Direct children, not recursive; null when the folder can't be read. */
    fun list(): List<Entry>?

    /** A subfolder; null with [create]=false if it doesn't exist, otherwise created. */
    fun folder(name: String, create: Boolean = true): NotesFolderDisk?

    fun read(name: String): ByteArray?

    fun write(name: String, bytes: ByteArray): Boolean

    fun create(name: String, bytes: ByteArray): Boolean

    /** False if the entry doesn't exist. */
    fun delete(name: String): Boolean

    /** Moves the entry to a new name; false if the source doesn't exist or the target is taken. */
    fun rename(from: String, to: String): Boolean

    /** Immediate metadata; null if the entry doesn't exist. */
    fun entry(name: String): Entry?

    class Entry(
        val name: String,
        val isFolder: Boolean,
        val size: Long = 0,
        val lastModified: Long = 0,
    )
}

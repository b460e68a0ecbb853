/*
 * Implements folder operations over java.io.File, resolving each name through a case-insensitive
 * scan of the directory listing. Exceptions in read, write, create, rename and delete are caught
 * by runCatching and reported as null or false. Subfolders are new instances wrapping the child
 * directory.
 */
package com.bradania.zotero.export

import com.bradania.zotero.util.AtomicFiles
import java.io.File

/**
 * The [NotesFolderDisk] primitive bound to one local directory. Names are
 * matched case-insensitively. `rename` to the exact current name is a
 * successful no-op.
 */
class FileFolderDisk(private val dir: File) : NotesFolderDisk {
    /**
     * Scans the listing on each call; yields null when dir is missing or unreadable, since
     * listFiles returns null then.
     */
    private fun fileNamed(name: String): File? = dir.listFiles()
        ?.firstOrNull { it.name.equals(name, ignoreCase = true) }

    private fun entryOf(f: File) = NotesFolderDisk.Entry(
        name = f.name,
        isFolder = f.isDirectory,
        size = if (f.isFile) f.length() else 0L,
        lastModified = f.lastModified(),
    )

    override fun list(): List<NotesFolderDisk.Entry>? = when {
        dir.isDirectory -> dir.listFiles()?.map(::entryOf)
        dir.exists() -> null // exists but not a directory → disk error
        else -> emptyList()
    }

    override fun entry(name: String): NotesFolderDisk.Entry? =
        fileNamed(name)?.let(::entryOf)

    override fun read(name: String): ByteArray? =
        fileNamed(name)?.takeIf { it.isFile }?.runCatching { readBytes() }
            ?.getOrNull()

    override fun write(name: String, bytes: ByteArray): Boolean = runCatching {
        dir.mkdirs()
        // Reuses the existing entry's spelling, so writing "Notes.md" over "notes.md" replaces it
        // instead of adding a second file.
        val target = fileNamed(name) ?: File(dir, name)
        // A folder under that name is never overwritten; this return leaves write itself because
        // runCatching is inline.
        if (target.isDirectory) return false
        AtomicFiles.write(target, bytes) && target.isFile
    }.getOrDefault(false)

    override fun create(name: String, bytes: ByteArray): Boolean = runCatching {
        dir.mkdirs()
        if (fileNamed(name) != null) return false
        val target = File(dir, name)
        if (!target.createNewFile()) return false
        target.writeBytes(bytes)
        true
    }.getOrDefault(false)

    override fun rename(from: String, to: String): Boolean = runCatching {
        val existing = fileNamed(from) ?: return false
        val target = File(dir, to)
        // Refuses a target held by another entry, but allows a case-only change such as notes.md
        // to Notes.md.
        if (fileNamed(to) != null && !existing.name.equals(to, ignoreCase = true)) {
            return false
        }
        if (existing.name == to) return true
        existing.renameTo(target)
    }.getOrDefault(false)

    override fun delete(name: String): Boolean = runCatching {
        val target = fileNamed(name) ?: return true
        // Counts as success when the file is already gone.
        target.delete() || !target.exists()
    }.getOrDefault(false)

    override fun folder(name: String, create: Boolean): NotesFolderDisk? {
        val existing = fileNamed(name)
        return when {
            existing != null -> if (existing.isDirectory) FileFolderDisk(existing) else null
            !create -> null
            else -> {
                val created = File(dir, name)
                if (created.mkdirs() || created.isDirectory) FileFolderDisk(created) else null
            }
        }
    }
}

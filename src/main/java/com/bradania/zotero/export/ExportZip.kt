package com.bradania.zotero.export

import java.io.BufferedOutputStream
import java.io.File
import java.io.FileOutputStream
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

/**
 * Bundles an export folder into a zip and prunes old export artifacts.
 */
object ExportZip {

    /**
     * Zip [folder]'s files to [zip], skipping [zip] itself.
     * Entries sit under a single top-level folder named after [folder].
     * Returns [zip] for convenience.
     */
    fun zipFolder(folder: File, zip: File): File {
        // FileOutputStream needs the parent directory to exist, so it is created first.
        zip.parentFile?.mkdirs()
        // The zip may sit inside folder, so it is left out of the walk. Closing via use writes the
        // zip's central directory.
        ZipOutputStream(BufferedOutputStream(FileOutputStream(zip))).use { out ->
            folder.walkTopDown()
                .filter { it.isFile && it != zip }
                .sortedBy { it.relativeTo(folder).path }
                .forEach { file ->
                    val entryName = "${folder.name}/" +
                        file.relativeTo(folder).path.replace(File.separatorChar, '/')
                    out.putNextEntry(ZipEntry(entryName))
                    file.inputStream().use { it.copyTo(out) }
                    out.closeEntry()
                }
        }
        return zip
    }

    /**
     * Delete entries under [exportDir] whose name starts with one of
     * [prefixes] followed by "-" and that are at least [olderThanMillis] old.
     * Only entries matching [prefixes] are removed; deletion failures are ignored.
     */
    fun prune(
        exportDir: File,
        prefixes: List<String>,
        olderThanMillis: Long = 24L * 60 * 60 * 1000,
        now: Long = System.currentTimeMillis(),
    ) {
        // listFiles gives null when exportDir is missing or unreadable; then nothing is pruned.
        val candidates = exportDir.listFiles() ?: return
        for (file in candidates) {
            // The dash is required: prefix "log" matches "log-1" but not "logs".
            if (prefixes.none { file.name.startsWith("$it-") }) continue
            val age = now - file.lastModified()
            if (age >= olderThanMillis) {
                // Failures are swallowed so that one entry that can't be deleted doesn't stop the
                // rest.
                runCatching { file.deleteRecursively() }
            }
        }
    }
}

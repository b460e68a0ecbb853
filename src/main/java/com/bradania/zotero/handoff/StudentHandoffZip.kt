package com.bradania.zotero.handoff

import java.io.File
import java.io.IOException
import java.util.zip.ZipEntry
import java.util.zip.ZipException
import java.util.zip.ZipFile
import java.util.zip.ZipOutputStream
import kotlin.text.Charsets

/**
 * Puts a folder in a zip, and takes a received zip apart into a folder.
 *
 * A zip with more entries than [MAX_ENTRIES], or more bytes than [MAX_TOTAL_BYTES], is refused.
 * On the way back in, directory records and Finder's leftovers are skipped, and every other entry
 * is placed where [StudentHandoffLayout] puts it.
 */
object StudentHandoffZip {

    sealed class ZipError(message: String) : IOException(message) {
        /** The file is not a zip at all. */
        class NotAZip : ZipError("not a zip")

        /** The zip is empty, or an entry in it could not be read. */
        class Damaged(detail: String) : ZipError(detail)

        /** A name the layout refuses to place under the folder. */
        class UnsafeName(val name: String) : ZipError("unsafe name $name")

        /** More files, or more bytes, than a handoff can hold. */
        class TooLarge : ZipError("too large")

        /** An entry compressed with a method other than stored or deflated. */
        class Unsupported(detail: String) : ZipError(detail)
    }

    const val MAX_ENTRIES = 20_000

    /** Just under four gigabytes. */
    const val MAX_TOTAL_BYTES: Long = 0xFFFFFFFFL

    /** Streams every file under [directory] into [output], in path order. */
    fun write(directory: File, output: File) {
        // The canonical root makes relativeTo give plain relative paths; '/' separators and
        // sorting make entry names and order the same on every platform.
        val root = directory.canonicalFile
        val entries = root.walkTopDown()
            .filter { it.isFile }
            .map { it.relativeTo(root).invariantSeparatorsPath to it }
            .sortedBy { it.first }
            .toList()
        if (entries.size > MAX_ENTRIES) throw ZipError.TooLarge()

        output.parentFile?.mkdirs()
        output.delete()
        try {
            ZipOutputStream(output.outputStream().buffered()).use { zip ->
                zip.setLevel(6)
                var total = 0L
                for ((path, file) in entries) {
                    total += file.length()
                    if (total > MAX_TOTAL_BYTES) throw ZipError.TooLarge()

                    val entry = ZipEntry(path)
                    entry.time = file.lastModified()
                    zip.putNextEntry(entry)
                    file.inputStream().use { input -> input.copyTo(zip) }
                    zip.closeEntry()
                }
            }
        } catch (e: ZipError) {
            // A half-written zip is not a handoff; it is only in the way.
            output.delete()
            throw e
        }
    }

    /**
     * Extracts [zip] into [directory], screening every name as it goes. Nothing is extracted past
     * the point of a failure.
     */
    fun extract(zip: File, directory: File) {
        // A missing path or a folder is reported as NotAZip rather than failing on its length.
        if (!zip.isFile) throw ZipError.NotAZip()
        // A zip always ends with its central directory record, and that record is at least this
        // long: no end record means it was never a zip.
        if (zip.length() < 22) throw ZipError.NotAZip()
        if (zip.length() > MAX_TOTAL_BYTES) throw ZipError.TooLarge()

        directory.mkdirs()
        // Only a ZipException means not a zip; any other IOException propagates as it is.
        val opened = try {
            ZipFile(zip, Charsets.UTF_8)
        } catch (e: ZipException) {
            throw ZipError.NotAZip()
        }
        opened.use { source ->
            if (source.size() == 0) throw ZipError.Damaged("an empty zip")
            if (source.size() > MAX_ENTRIES) throw ZipError.TooLarge()

            val entries = source.entries().asSequence().toList()
            val buffer = ByteArray(64 * 1024)
            var total = 0L
            // Entries that carry nothing are left out: directory records, and the folders and
            // files Finder scatters in when it zips a folder.
            val junkNames = entries.filterNot {
                it.isDirectory || it.name.endsWith("/") || it.name.startsWith("__MACOSX/") ||
                    it.name.substringAfterLast('/') == ".DS_Store"
            }
            for (entry in junkNames) {
                val name = entry.name
                // Checked before resolving, so an unreadable method stops the run before its file
                // or parent folders are created.
                if (entry.method != ZipEntry.STORED && entry.method != ZipEntry.DEFLATED) {
                    throw ZipError.Unsupported("$name is compressed in a way this does not read")
                }

                // A null from the layout means the name is refused.
                val destination = StudentHandoffLayout.resolve(name, directory)
                    ?: throw ZipError.UnsafeName(name)
                destination.parentFile?.mkdirs()

                try {
                    source.getInputStream(entry).use { input ->
                        destination.outputStream().buffered().use { output ->
                            while (true) {
                                val read = input.read(buffer)
                                if (read < 0) break
                                // The total runs across all entries, so the ceiling bounds the
                                // whole extraction rather than each file, and the check comes
                                // before the write.
                                total += read
                                // The zip's word for its size is not to be trusted: this counts
                                // what was actually unzipped, and stops at the ceiling.
                                if (total > MAX_TOTAL_BYTES) throw ZipError.TooLarge()
                                output.write(buffer, 0, read)
                            }
                        }
                    }
                } catch (e: ZipException) {
                    throw ZipError.Damaged("$name is damaged")
                }
            }

            // A zip holding only skipped entries counts as empty and is refused.
            if (junkNames.isEmpty()) throw ZipError.Damaged("an empty zip")
        }
    }
}

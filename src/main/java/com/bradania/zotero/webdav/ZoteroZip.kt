package com.bradania.zotero.webdav

import java.io.File
import java.security.MessageDigest
import java.util.zip.ZipEntry
import java.util.zip.ZipException
import java.util.zip.ZipInputStream
import java.util.zip.ZipOutputStream

/**
 * The zip a Zotero attachment is stored in on a WebDAV server: one entry holding the file
 * under its attachment filename.
 */
object ZoteroZip {

    /** Which entry of a downloaded zip was taken as the attachment. */
    enum class Rule(val wire: String) {
        /** The entry named like the attachment's filename. */
        NAME("name"),

        /** The zip's only file, whatever its name. */
        ONLY("only"),
    }

    /** The unpacked attachment: its md5, size and the rule that picked it. */
    class Extracted(val md5: String, val size: Long, val rule: Rule)

    /** The md5 of [file]'s contents as lowercase hex. */
    fun md5(file: File): String {
        val digest = MessageDigest.getInstance("MD5")
        file.inputStream().use { input ->
            val buffer = ByteArray(64 * 1024)
            while (true) {
                val read = input.read(buffer)
                if (read < 0) break
                digest.update(buffer, 0, read)
            }
        }
        return hex(digest.digest())
    }

    /** Writes [file] into [zip] as the entry [filename]; returns the md5 of [file]. */
    fun zip(file: File, filename: String, zip: File): String {
        val digest = MessageDigest.getInstance("MD5")
        ZipOutputStream(zip.outputStream()).use { out ->
            out.putNextEntry(ZipEntry(filename).apply { time = file.lastModified() })
            file.inputStream().use { input ->
                val buffer = ByteArray(64 * 1024)
                while (true) {
                    val read = input.read(buffer)
                    if (read < 0) break
                    digest.update(buffer, 0, read)
                    out.write(buffer, 0, read)
                }
            }
            out.closeEntry()
        }
        return hex(digest.digest())
    }

    /**
     * Unpacks the attachment [filename] from [zip] into [destination]: the entry of that name,
     * else the zip's only file. Throws [WebDavError.FileNotInZip] when neither is there and
     * [WebDavError.InvalidZip] when [zip] is not a zip.
     */
    fun extract(zip: File, filename: String, destination: File): Extracted {
        val files = try {
            ZipInputStream(zip.inputStream()).use { input ->
                generateSequence { input.nextEntry }.filterNot { it.isDirectory }.map { it.name }.toList()
            }
        } catch (e: ZipException) {
            throw WebDavError.InvalidZip()
        }
        val (wanted, rule) = when {
            filename in files -> filename to Rule.NAME
            files.size == 1 -> files.single() to Rule.ONLY
            else -> throw WebDavError.FileNotInZip()
        }
        val digest = MessageDigest.getInstance("MD5")
        var size = 0L
        ZipInputStream(zip.inputStream()).use { input ->
            while (true) {
                val entry = input.nextEntry ?: break
                if (entry.isDirectory || entry.name != wanted) continue
                destination.outputStream().use { out ->
                    val buffer = ByteArray(64 * 1024)
                    while (true) {
                        val read = input.read(buffer)
                        if (read < 0) break
                        digest.update(buffer, 0, read)
                        out.write(buffer, 0, read)
                        size += read
                    }
                }
                break
            }
        }
        return Extracted(hex(digest.digest()), size, rule)
    }

    private fun hex(bytes: ByteArray): String = bytes.joinToString("") { "%02x".format(it) }
}

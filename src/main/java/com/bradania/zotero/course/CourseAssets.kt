package com.bradania.zotero.course

import java.io.File
import java.io.FileNotFoundException
import java.io.InputStream

/**
 * Where a course paper's files come from, laid out as `course/<id>/<name>`. The app reads them
 * from the APK's assets; [ofDirectory] reads the same layout from a directory.
 */
interface CourseAssets {
    /** Bytes at `course/<id>/<name>`, or null when not packaged. */
    @Throws(FileNotFoundException::class)
    fun open(id: String, name: String): InputStream?

    /**
     * The byte length at `course/<id>/<name>` without reading it, or null when that cannot
     * be known cheaply.
     */
    fun size(id: String, name: String): Long? = null

    companion object {
        /**
         * Passed as the name argument, so a paper's PDF sits at course/<id>/paper.pdf.
         */
        const val PDF = "paper.pdf"
        const val META = "meta.json"

        /**
         * Relies on the default size(), so every size is unknown as well.
         */
        val none: CourseAssets = object : CourseAssets {
            override fun open(id: String, name: String): InputStream? = null
        }

        fun ofDirectory(root: File): CourseAssets = object : CourseAssets {
            @Throws(FileNotFoundException::class)
            override fun open(id: String, name: String): InputStream? {
                val file = File(File(root, id), name)
                // A missing path or a directory yields null rather than throwing.
                return if (file.isFile) file.inputStream() else null
            }

            override fun size(id: String, name: String): Long? {
                val file = File(File(root, id), name)
                // Reads the length from the filesystem without opening the file.
                return if (file.isFile) file.length() else null
            }
        }
    }
}

package com.bradania.zotero.reading.habit

import android.content.Context
import com.bradania.zotero.course.AndroidCourse
import com.bradania.zotero.course.CourseCatalog
import com.bradania.zotero.course.CoursePaper
import com.bradania.zotero.reader.OpenPaper
import com.bradania.zotero.reader.SamplePaper
import java.io.File

/**
 * Resolves a habit key to a paper: one on the shelf, the bundled sample, a bundled
 * course paper, or an extracted file in the inbox.
 */
object ReadingHabitPapers {

    /** The sample's stable habit key. */
    const val SAMPLE_KEY = "sample"

    fun key(paper: OpenPaper): String = paper.fileId

    /** The extracted inbox file for [key], when one exists on this device. */
    fun inboxFile(context: Context, key: String): File? {
        // A key with a path separator, or equal to "..", could name a file outside the inbox
        // folder, so it resolves to nothing.
        if (key.isEmpty() || '/' in key || '\\' in key || key == "..") return null
        // A missing path or a directory yields null.
        return File(File(context.cacheDir, "inbox"), "$key.pdf").takeIf { it.isFile }
    }

    /**
     * Whether the paper behind [key] can open on this device right now. A key matching
     * nothing on the shelf, in the course catalog or in the inbox is not openable.
     */
    fun isOpenable(context: Context, key: String, shelf: List<OpenPaper>): Boolean = when {
        // The sample is bundled, so it always counts as openable.
        key == SAMPLE_KEY -> true
        shelf.any { it.fileId == key } -> true
        else -> key in CourseCatalog.ids || inboxFile(context, key) != null
    }

    /**
     * An open document for [key]: the shelf paper, the bundled sample, the bundled
     * course paper, or the extracted inbox file.
     */
    fun find(context: Context, key: String, shelf: List<OpenPaper>): OpenPaper? {
        // The shelf is checked first, so a shelf paper with the sample's key or a course id wins
        // over the bundled one.
        shelf.firstOrNull { it.fileId == key }?.let { return it }
        if (key == SAMPLE_KEY) return SamplePaper.paper(context)
        if (key in CourseCatalog.ids) {
            // A catalog id whose course paper can't be loaded returns null without falling back to
            // the inbox.
            return AndroidCourse.library(context).paper(key)?.let { paper: CoursePaper ->
                AndroidCourse.openPaper(context, paper)
            }
        }
        inboxFile(context, key)?.let { return OpenPaper(it, null, null, it.nameWithoutExtension) }
        return null
    }
}

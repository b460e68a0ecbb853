package com.bradania.zotero.course

import com.bradania.zotero.util.AtomicFiles
import java.io.File

/**
 * The course shelf: papers and lessons read from [CourseAssets], cached after
 * the first read.
 */
class CourseLibrary(private val assets: CourseAssets) {

    private val lock = Any()
    private var loadedPapers: List<CoursePaper>? = null
    /**
     * Null values are kept on purpose: a missing lesson is cached as a miss and not read again.
     */
    private val lessons = HashMap<String, CourseLesson?>()

    /**
     * Fixtures whose manifest could not be read or parsed are skipped rather
     * than thrown, so one bad fixture does not take the whole shelf down.
     */
    val papers: List<CoursePaper>
        get() = synchronized(lock) {
            // This loads once under the lock. An empty shelf is cached too and never reloaded.
            loadedPapers ?: load().also { loadedPapers = it }
        }

    private fun load(): List<CoursePaper> = CourseCatalog.ids
        .mapNotNull { id ->
            val meta = runCatching {
                assets.open(id, "meta.json")?.use { String(it.readBytes(), Charsets.UTF_8) }
            }.getOrNull()?.let { CoursePaperMeta.parse(it) }
            // The folder a fixture lives in must be what its manifest says it is.
            if (meta == null || meta.id != id) null else CoursePaper(meta)
        }
        .sortedBy { it.meta.fieldOrder }

    val isEmpty: Boolean get() = papers.isEmpty()

    fun paper(id: String): CoursePaper? = papers.firstOrNull { it.id == id }

    /**
     * The lesson in the first of [language]'s locale candidates that has one,
     * or null when none does.
     */
    fun lesson(id: String, language: String): CourseLesson? {
        // Candidates are tried in order, and the first one with a lesson wins.
        for (locale in CourseCatalog.localeCandidates(language)) {
            lessonExactly(id, locale)?.let { return it }
        }
        return null
    }

    private fun lessonExactly(paperId: String, language: String): CourseLesson? {
        val key = "$paperId|$language"
        // This uses containsKey, not get, so a cached null counts as already answered.
        synchronized(lock) { if (lessons.containsKey(key)) return lessons[key] }
        // Read without holding the lock, so other readers of the catalogue are
        // not stalled behind it. A racing pair may both read once; neither corrupts.
        val decoded = readLesson(paperId, language)
        synchronized(lock) { lessons[key] = decoded }
        return decoded
    }

    private fun readLesson(paperId: String, language: String): CourseLesson? {
        // Lessons are only read for papers on the shelf.
        papers.firstOrNull { it.id == paperId } ?: return null
        val text = runCatching {
            assets.open(paperId, CourseCatalog.lessonFileName(language))
                ?.use { String(it.readBytes(), Charsets.UTF_8) }
        }.getOrNull() ?: return null
        // An unreadable or undecodable lesson becomes null, which is then cached like a missing
        // one.
        val decoded = runCatching { CourseLesson.decode(text, language) }.getOrNull() ?: return null
        // A lesson under the folder of a paper it does not describe is rejected.
        return decoded.takeIf { it.paperId.isEmpty() || it.paperId == paperId }
    }

    fun materialOf(id: String, language: String): CourseMaterial? {
        val paper = paper(id) ?: return null
        return CourseMaterial(paper.meta, lesson(id, language))
    }

    /**
     * The PDF on disk, present, non-empty and, when the asset size is known,
     * of that size.
     */
    fun isInstalled(paper: CoursePaper, target: File): Boolean =
        target.isFile && target.length() != 0L &&
            assets.size(paper.id, "paper.pdf")?.let { it == target.length() } ?: true

    /**
     * Copy the fixture PDF into [target]. Returns the PDF, or null when the copy
     * did not happen.
     */
    fun installPdf(paper: CoursePaper, target: File): File? {
        if (isInstalled(paper, target)) return target
        val bytes = runCatching {
            assets.open(paper.id, "paper.pdf")?.use { it.readBytes() }
        }.getOrNull() ?: return null
        // An empty asset is not written, since isInstalled never accepts a zero-length file.
        if (bytes.isEmpty()) return null
        target.parentFile?.mkdirs()
        // This returns null when the write fails.
        return target.takeIf { AtomicFiles.write(it, bytes) }
    }
}

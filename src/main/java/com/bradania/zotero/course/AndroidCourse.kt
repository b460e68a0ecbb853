package com.bradania.zotero.course

import android.content.Context
import com.bradania.zotero.edition.BradaniaEdition
import com.bradania.zotero.reader.OpenPaper
import java.io.File
import java.io.InputStream

/**
 * Wires the course to the app's filesystem — the one shared [CourseLibrary], the [CourseStore],
 * and where a course PDF installs from the APK into app storage.
 */
object AndroidCourse {
    private const val ASSET_DIR = "course"
    private const val DIR = "course"

    /**
     * Volatile so the unlocked read in library() sees a fully built catalogue once another thread
     * has published it.
     */
    @Volatile private var library: CourseLibrary? = null
    @Volatile private var store: CourseStore? = null

    /** The one catalogue, built once and shared. */
    fun library(context: Context): CourseLibrary = library ?: synchronized(this) {
        // Checked again under the lock: a caller that waited here takes the instance the first
        // caller built instead of building a second one.
        library ?: CourseLibrary(
            if (BradaniaEdition.current.offersCourse) Assets(context.applicationContext)
            else CourseAssets.none,
        ).also { library = it }
    }

    /** The course store under `guide` in app storage, created once. */
    fun store(context: Context): CourseStore = store ?: synchronized(this) {
        // The application context is kept rather than the caller's, so this singleton never holds
        // an activity alive.
        store ?: CourseStore(
            java.io.File(context.applicationContext.filesDir, "guide"),
            context.applicationContext.getSharedPreferences("bradania.course", Context.MODE_PRIVATE),
        ).also { store = it }
    }

    /** Drops the cached catalogue and store, for tests. */
    fun resetForTests() {
        library = null
        store = null
    }

    /** The learner's language, as the catalogue was authored in it. */
    fun language(context: Context): String =
        CourseCatalog.lessonLocale(context.resources.configuration.locales[0])

    /** Where a course paper is installed: `course/<id>.pdf` under the app's files. */
    fun pdfFile(context: Context, id: String): File = File(java.io.File(context.filesDir, DIR), "$id.pdf")

    /**
     * The course paper an on-disk PDF belongs to, by where it lives. A PDF installed elsewhere
     * under the same name is someone's own file and is never mistaken for a course paper.
     * Compares canonical paths, and absolute paths when those cannot be resolved.
     */
    fun paperId(context: Context, file: File): String? {
        // Case-sensitive, so "x.PDF" is never treated as a course paper.
        if (!file.name.endsWith(".pdf")) return null
        val id = file.name.removeSuffix(".pdf")
        // Names outside the catalogue are rejected before any filesystem lookup.
        if (id !in CourseCatalog.ids) return null
        val installed = java.io.File(context.filesDir, DIR)
        // Canonical paths resolve symlinks and ".." segments; resolving can throw an IOException,
        // and only then are absolute paths compared. A bare file name has no parent and never
        // matches.
        val inInstallDir = runCatching { file.parentFile?.canonicalPath == installed.canonicalPath }
            .getOrElse { file.parentFile?.absolutePath == installed.absolutePath }
        return id.takeIf { inInstallDir }
    }

    /** The lesson for a course PDF, or null for any other. */
    fun material(context: Context, file: File): CourseMaterial? =
        paperId(context, file)?.let { library(context).materialOf(it, language(context)) }

    /** Opens a course paper, installing its PDF first. Null when the PDF cannot be installed. */
    fun openPaper(context: Context, paper: CoursePaper): OpenPaper? {
        val file = library(context).installPdf(paper, pdfFile(context, paper.id)) ?: return null
        return OpenPaper(
            file,
            null,
            null,
            paper.meta.title,
            paper.meta.authors,
            paper.meta.year,
            paper.meta.doi.takeIf { it.isNotEmpty() },
            true,
        )
    }

    /**
     * The one paper the current week reads, falling back to the first paper. Null only when
     * there are no papers.
     */
    fun weekPaper(context: Context): CoursePaper? {
        val library = library(context)
        val papers = library.papers
        if (papers.isEmpty()) return null
        val chosen = store(context).weekPaperId(papers.map { it.meta })
        // A stored id that no longer names a paper falls back to the first paper.
        return chosen?.let(library::paper) ?: papers.first()
    }

    private class Assets(private val context: Context) : CourseAssets {
        override fun open(id: String, name: String): InputStream? =
            runCatching { context.assets.open("$ASSET_DIR/$id/$name") }.getOrNull()

        /** The APK already reports a stored asset's length — reading every byte to learn it is waste. */
        override fun size(id: String, name: String): Long? =
            runCatching { context.assets.openFd("$ASSET_DIR/$id/$name").use { it.length } }
                .getOrNull()
                ?.takeIf { it >= 0 }
    }
}

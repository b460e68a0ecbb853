package com.bradania.zotero.course

/**
 * Builds the course rows: the week's paper rides on top, followed by every other paper in its original order.
 * Pure, so it tests without a store.
 */
object CourseRows {

    /**
     * The course top block: the paper whose id matches [weekPaperId] first (marked as the week's paper), then the
     * remaining papers unmarked.
     */
    fun pinned(papers: List<CoursePaper>, weekPaperId: String?): List<CourseRowItem> {
        // With no id match, nothing is marked and the list keeps its original order.
        val preferred = papers.firstOrNull { it.id == weekPaperId }
        // Identity, not id equality: only the one matched paper leaves, so a second paper with the
        // same id stays in the rest, unmarked.
        val rest = papers.filter { it !== preferred }
        return listOfNotNull(preferred?.let { CourseRowItem(it, weekPick = true) }) +
            rest.map { CourseRowItem(it, weekPick = false) }
    }
}

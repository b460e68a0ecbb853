package com.bradania.zotero.course

/**
 * Which paper a course week asks for in the chosen field: the week-th
 * paper of that field, in ascending field order. Weeks past the
 * field's last paper settle on it; an empty field has no paper.
 */
object CourseWeek {
    fun paperId(field: CourseField, week: Int, papers: List<CoursePaperMeta>): String? {
        val ordered = papers.filter { it.field == field.wire }.sortedBy { it.fieldOrder }
        if (ordered.isEmpty()) return null
        // Clamps week to 1..size. With three papers, week 0 gives the first paper and week 6 the
        // third (index 2).
        val index = minOf(maxOf(week, 1), ordered.size) - 1
        return ordered[index].id
    }
}

package com.bradania.zotero.course

/**
 * Everything the course shows for ONE paper in ONE language.
 *
 * [lesson] is null when no lesson exists for that language.
 */
data class CourseMaterial(
    val meta: CoursePaperMeta,
    val lesson: CourseLesson?,
)

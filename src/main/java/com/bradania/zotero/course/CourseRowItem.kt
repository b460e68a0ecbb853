package com.bradania.zotero.course

/**
 * One row of the course list: a paper and whether it is a week pick.
 */
data class CourseRowItem(
    val paper: CoursePaper,
    /** True when this paper is one of the week's picks. */
    val weekPick: Boolean,
)

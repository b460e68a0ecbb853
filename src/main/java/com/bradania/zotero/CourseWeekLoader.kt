package com.bradania.zotero

import com.bradania.zotero.course.AndroidCourse
import com.bradania.zotero.course.CoursePaper

/** Loads the course week paper for the reader. */
internal suspend fun loadWeekPaper(activity: MainActivity): CoursePaper? =
    AndroidCourse.weekPaper(activity.applicationContext)

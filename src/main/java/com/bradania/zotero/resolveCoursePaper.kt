package com.bradania.zotero

import com.bradania.zotero.course.AndroidCourse
import com.bradania.zotero.course.CoursePaper
import com.bradania.zotero.reader.OpenPaper

/** Opens [paper] through [AndroidCourse] with the application context. */
internal fun resolveCoursePaper(activity: MainActivity, paper: CoursePaper): OpenPaper? =
    AndroidCourse.openPaper(activity.applicationContext, paper)

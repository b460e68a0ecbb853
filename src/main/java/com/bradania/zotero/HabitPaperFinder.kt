package com.bradania.zotero

import com.bradania.zotero.reader.OpenPaper
import com.bradania.zotero.reading.guide.ReadingGuideLink
import com.bradania.zotero.reading.habit.ReadingHabitPapers

/**
 * Finds the reading habit paper for a reading guide target by its paper key,
 * passing the current shelf along to [ReadingHabitPapers.find].
 */
fun MainActivity.findHabitPaper(
    target: ReadingGuideLink.Target,
    shelf: List<OpenPaper>,
): OpenPaper? = ReadingHabitPapers.find(applicationContext, target.paperKey, shelf)

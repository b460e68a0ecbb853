package com.bradania.zotero

import com.bradania.zotero.reader.OpenPaper
import com.bradania.zotero.reader.SamplePaper

/** Loads the sample paper for the reader. */
internal suspend fun loadSamplePaper(activity: MainActivity): OpenPaper? =
    SamplePaper.paper(activity.applicationContext)

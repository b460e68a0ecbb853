package com.bradania.zotero.reading.habit

/** The one next step, ready for a widget. */
data class NextStepEntry(
    val paperKey: String,
    val title: String,
    /** Which reading pass this step belongs to. */
    val pass: Int,
    val step: String,
    /** `YYYY-MM-DD` deadline, or null when none was set. */
    val deadline: String?,
    val link: String,
    /** Epoch millis of the last update. */
    val updatedAt: Long,
)

/*
 * Names four deadline choices, each with its own wire string.
 */
package com.bradania.zotero.reading.habit

enum class ReadingDeadlineChoice(val wire: String) {
    TOMORROW("tomorrow"),
    THIS_WEEK("this_week"),
    DATE("date"),
    NONE("none"),
}

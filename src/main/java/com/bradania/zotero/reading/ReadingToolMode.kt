/*
 * Enumerates the reading tool modes NONE, STICKY and AREA, carrying no extra data.
 */
package com.bradania.zotero.reading

enum class ReadingToolMode { NONE, STICKY, AREA }

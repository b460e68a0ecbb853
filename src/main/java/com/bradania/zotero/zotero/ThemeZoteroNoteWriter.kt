package com.bradania.zotero.zotero

/** Thin port over the Zotero standalone-note I/O used by [ThemeZoteroNoteSend.write]. */
interface ThemeZoteroNoteWriter {
    /** Fetch a theme-managed standalone note's version and HTML; null when it is gone or trashed. */
    suspend fun themeNote(key: String): ThemeZoteroNoteState?
    /** Create a new standalone theme-managed note. Returns its new key and version. */
    suspend fun createThemeNote(html: String): Pair<String, Int>
    /** Update a theme-managed note guarded by its expected [version]. Returns the new version, or null when the note is gone. */
    suspend fun updateThemeNote(key: String, html: String, version: Int): Int?
}

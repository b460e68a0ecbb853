/*
 * Adapts ZoteroClient to ThemeZoteroNoteWriter for standalone notes. A read maps the client's
 * version and HTML pair into state, or gives null when none is returned. An update passes along
 * the expected version.
 */
package com.bradania.zotero.zotero

class ZoteroThemeNoteWriter(private val client: ZoteroClient) : ThemeZoteroNoteWriter {

    override suspend fun themeNote(key: String): ThemeZoteroNoteState? =
        client.myLibraryNote(key)?.let { ThemeZoteroNoteState(version = it.first, html = it.second) }

    override suspend fun createThemeNote(html: String): Pair<String, Int> =
        client.createStandaloneNote(html)

    override suspend fun updateThemeNote(key: String, html: String, version: Int): Int? =
        client.replaceMyLibraryNote(key, html, version)
}

package com.bradania.zotero.zotero

/** Zotero reads and writes used by theme organizing. [groupId] is null for the personal library. */
interface ThemeZoteroLibrary {
    suspend fun themeItem(key: String, groupId: String?): ThemeZoteroItem
    /**
     * [groupId] selects the library as for [themeItem]; [version] is sent with the replacement
     * tags and collections.
     */
    suspend fun writeThemeItem(
        key: String,
        groupId: String?,
        tags: List<ThemeZoteroOrganize.TagWrite>?,
        collections: List<String>?,
        version: Int,
    )

    /**
     * Null when no collection is returned for [key].
     */
    suspend fun themeCollection(key: String, groupId: String?): ZoteroClient.RemoteFolder?

    /** The collections in this library. */
    suspend fun themeCollections(groupId: String?): List<ZoteroClient.RemoteFolder>

    /** Create a top-level collection with [name] in this library, returning its new key. */
    suspend fun createThemeCollection(name: String, groupId: String?): String
}

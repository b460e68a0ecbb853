package com.bradania.zotero.zotero

import com.bradania.zotero.filesync.FileSource

class ZoteroClient(private val config: Config) {

    /**
     * Data-class equality covers every field, so one folder at another version or deletion state
     * compares unequal.
     */
    data class RemoteFolder(
        val id: String,
        val name: String,
        val parentId: String?,
        val version: Int = 0,
        val deleted: Boolean = false,
    )

    /**
     * type stays null unless a caller supplies it.
     */
    data class RemoteGroup(
        val id: String,
        val name: String,
        val type: String? = null,
    )

    /** Setting value with its version number. */
    data class Setting(val value: Any?, val version: Int)

    /** Sidecar file bytes + their FileSource. */
    class SidecarBytes(val data: ByteArray, val source: FileSource)

    /** A sidecar file that is already stored (MD5 + FileSource). */
    class SidecarStored(val md5: String, val source: FileSource)
}

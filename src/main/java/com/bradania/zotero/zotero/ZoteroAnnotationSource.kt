/*
 * Puts the three Zotero reads behind an interface, so a delta pass can run against the live client
 * or against another implementation.
 */
package com.bradania.zotero.zotero

import org.json.JSONObject

/** The three reads the mirror needs. Production answers with ZoteroClient. */
interface ZoteroAnnotationSource {
    suspend fun libraryVersion(groupId: String?): Int
    suspend fun libraryAnnotations(since: Int?, groupId: String?): List<JSONObject>
    /**
     * Takes a non-null since because deletions only make sense against a stored baseline version,
     * while a null since in libraryAnnotations means a full read.
     */
    suspend fun deletedKeys(since: Int, groupId: String?): List<String>

    companion object {
        fun of(client: ZoteroClient): ZoteroAnnotationSource = object : ZoteroAnnotationSource {
            override suspend fun libraryVersion(groupId: String?) = client.libraryVersion(groupId)
            override suspend fun libraryAnnotations(since: Int?, groupId: String?) =
                client.libraryAnnotations(since, groupId)
            override suspend fun deletedKeys(since: Int, groupId: String?) =
                client.deletedItemKeys(since, groupId)
        }
    }
}

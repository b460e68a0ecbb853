package com.bradania.zotero.reader

import org.json.JSONArray

/**
 * The rules of the conflict sheet: which choices need the remote copies, what each side shows,
 * and the remote copies read from the core's decoded listing.
 */
internal object ConflictResolution {
    /**
     * Whether settling a [conflictKind] conflict with [keepLocal] needs the remote copy: a remote
     * deletion never does, nor does dropping a duplicate; an edit conflict needs it either way
     * (its version for keeping local, its fields for taking remote).
     */
    fun needsRemote(conflictKind: String?, keepLocal: Boolean): Boolean = when (conflictKind) {
        "remoteDeleted" -> false
        "duplicate" -> keepLocal
        else -> true
    }

    /** The text a side shows: the markup text for kinds whose body is their text, else the comment. */
    fun shownText(bodyInText: Boolean, text: String?, comment: String?): String? =
        if (bodyInText) text else comment

    /** The decoded remote annotations `[{key, text?, comment?, dateModified?}]` by key. */
    fun parseRemotes(json: String): Map<String, RemoteAnnotationSnapshot> {
        val array = runCatching { JSONArray(json) }.getOrNull() ?: return emptyMap()
        return (0 until array.length()).mapNotNull { array.optJSONObject(it) }.associate { remote ->
            remote.optString("key") to RemoteAnnotationSnapshot(
                remote.takeUnless { it.isNull("text") }?.optString("text")?.ifEmpty { null },
                remote.takeUnless { it.isNull("comment") }?.optString("comment")?.ifEmpty { null },
                remote.takeUnless { it.isNull("dateModified") }?.optString("dateModified")?.ifEmpty { null },
            )
        }
    }
}

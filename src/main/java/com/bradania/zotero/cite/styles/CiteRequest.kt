package com.bradania.zotero.cite.styles

/**
 * A reference to format, identified by its stable identity rather than its
 * position in any list.
 *
 * A null [id] means a locally typed reference — the key for those is the
 * positional [localKey].
 */
class CiteRequest(
    id: String?,
    groupId: String? = null,
    val record: CiteRecord,
    val localKey: String = "",
) {
    /**
     * Empty strings become null, so an empty id is keyed by localKey as "local:<localKey>".
     */
    val id: String? = id?.takeIf { it.isNotEmpty() }
    val groupId: String? = groupId?.takeIf { it.isNotEmpty() }

    /** The key this request's result is stored under. */
    val resultKey: String get() = id ?: "local:$localKey"

    /**
     * Covers the same four fields as hashCode, so equal requests hash alike.
     */
    override fun equals(other: Any?): Boolean =
        other is CiteRequest && other.id == id && other.groupId == groupId &&
            other.record == record && other.localKey == localKey

    override fun hashCode(): Int = listOf(id, groupId, record, localKey).hashCode()
}

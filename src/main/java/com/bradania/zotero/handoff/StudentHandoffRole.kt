package com.bradania.zotero.handoff

/**
 * The student's role tagging of a handoff paper's item via `bradania.role.*` tags.
 */
object StudentHandoffRole {
    /** The role-tag prefix. */
    const val PREFIX = "bradania.role."

    /** The first known role field from an item's `bradania.role.*` [tags], or null. */
    fun field(tags: List<String>?): String? =
        tags.orEmpty().firstNotNullOfOrNull { tag ->
            if (tag.startsWith(PREFIX)) {
                // An unknown role suffix is skipped rather than returned, so a later known role
                // tag can still match.
                tag.removePrefix(PREFIX).takeIf { it in StudentHandoffGuideNote.FIELDS }
            } else {
                null
            }
        }

    /** The role name comes first in the comment; any other existing comment text is kept after it. */
    fun comment(comment: String?, roleName: String): String {
        // A null or whitespace-only comment is treated as empty.
        val trimmed = comment?.trim().orEmpty()
        if (trimmed.isEmpty()) return roleName
        // This is idempotent, so calling it again never stacks the role name.
        return if (trimmed == roleName || trimmed.startsWith("$roleName\n")) trimmed else "$roleName\n$trimmed"
    }
}

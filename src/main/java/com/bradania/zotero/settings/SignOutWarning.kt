package com.bradania.zotero.settings

/**
 * Which sign-out dialog to put up.
 *
 * Counts come from files when there is a [target] and it is either not the
 * [active] account or the active account cannot sync.
 */
object SignOutWarning {
    /**
     * Target "a", active "a": false while it can sync, true if not; null target is always false.
     */
    fun countsFromFiles(target: String?, active: String?, activeCanSync: Boolean = true): Boolean =
        target != null && (target != active || !activeCanSync)
}

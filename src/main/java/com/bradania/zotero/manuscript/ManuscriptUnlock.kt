package com.bradania.zotero.manuscript

import com.bradania.zotero.companion.ManuscriptPreview

/** Unlocks a password-protected manuscript with the typed password. */
internal suspend fun unlockManuscript(preview: ManuscriptPreview, typed: String) {
    // This suspends until unlock returns, and any exception from it reaches the caller.
    preview.unlock(typed)
}

package com.bradania.zotero.ui

/** The app's blocking surfaces, in the order they get the screen —
 *  [front] decides which one is in front. */
object ModalOrder {
    /**
     * Declaration order matches the priority in front; keep the two in step when adding a surface.
     */
    enum class Modal { UPDATE_REQUIRED, LEAVE, TERMS, PAYWALL, UPDATE_RECOMMENDED, WHATS_NEW }

    /** The surface in front for these flags, or `null` when none is showing. */
    fun front(
        updateRequired: Boolean,
        leaving: Boolean,
        termsDialog: Boolean,
        paywall: Boolean,
        updateRecommended: Boolean,
        whatsNew: Boolean,
    ): Modal? = when {
        // `when` takes the first true branch, so this order is the priority. A required update
        // hides everything, and WHATS_NEW shows only when nothing else does.
        updateRequired -> Modal.UPDATE_REQUIRED
        leaving -> Modal.LEAVE
        termsDialog -> Modal.TERMS
        paywall -> Modal.PAYWALL
        updateRecommended -> Modal.UPDATE_RECOMMENDED
        whatsNew -> Modal.WHATS_NEW
        else -> null
    }
}

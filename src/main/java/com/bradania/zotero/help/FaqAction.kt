package com.bradania.zotero.help

/** An action rendered inline with an FAQ answer. */
enum class FaqAction {
    /**
     * FaqItem.action is null for items with no button, so this enum lists only real actions.
     */
    SEND_DESKTOP_LINK,
}

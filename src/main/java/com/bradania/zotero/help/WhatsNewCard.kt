package com.bradania.zotero.help

/**
 * A "What's New" card.
 *
 * Pure data: [icon] is a token rather than a vector, [slug] + [anchor] point to a help article and a
 * section within it.
 *
 * [action] marks a card that points at an in-app action:
 *  - [ACTION_DESKTOP_LINK], [ACTION_DEVICE_LAYOUT], [ACTION_ACROSS_PAPERS] name the action.
 *  - null → a plain card that opens [slug].
 */
data class WhatsNewCard(
    val id: String,
    val icon: String,        // icon token
    val slug: String,        // help article slug
    val anchor: String? = null, // section anchor within the slug
    val action: String? = null, // action token; see constants below
) {
    /**
     * Action tokens are plain strings so the card stays pure data; [action] is one of these or
     * null.
     */
    companion object {
        const val ACTION_DESKTOP_LINK = "desktop_link"
        const val ACTION_DEVICE_LAYOUT = "device_layout"
        const val ACTION_ACROSS_PAPERS = "across_papers"
    }
}

package com.bradania.zotero.observability

/** How the guide was reached. */
enum class GuideVia(val wire: String) {
    /**
     * The wire string is the key; renaming a constant does not change it.
     */
    OFFER("offer"),
    MENU("menu"),
    FIND("find"),
}

package com.bradania.zotero.observability

/** Which affordance a definition request came in through. */
enum class GuideDefinitionVia(val wire: String) {
    /**
     * The wire string, not the constant name, is the key sent out.
     */
    MENU("menu"),

    STRIP("strip"),
}

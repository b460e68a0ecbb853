package com.bradania.zotero.reading

/** Where a style sits in the document. */
enum class StyleRole(val wire: String) {
    /** The document's body text. */
    BODY("body"),
    /** The document's title. */
    TITLE("title"),
    /** A heading. */
    HEADING("heading"),
    /** A figure or table legend. */
    CAPTION("caption"),
    /** A footnote or endnote. */
    FOOTNOTE("footnote"),
    /** Text that repeats from page to page: running heads, folios. */
    RUNNING_MATTER("runningMatter"),
    /** Bibliographies and similar tail matter. */
    REFERENCE("reference"),
    /**
     * Wire strings are independent of constant names: renaming a constant leaves its wire value
     * unchanged, so keep each one distinct.
     */
    OTHER("other");
}

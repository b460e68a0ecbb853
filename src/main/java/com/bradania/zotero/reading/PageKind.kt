package com.bradania.zotero.reading

/** What role a page plays; [wire] is its serialized name. */
enum class PageKind(val wire: String) {
    /**
     * Each wire string is the serialized name, so renaming one changes what gets written.
     */
    FIRST("first"), BODY("body"), FIGURES("figures"), REFERENCES("references"),
}

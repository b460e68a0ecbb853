package com.bradania.zotero.reading

/** Font weight, with its [wire] name. */
enum class FaceWeight(val wire: String) {
    /**
     * Each [wire] string is its own literal, so renaming a constant leaves its [wire] value
     * unchanged.
     */
    REGULAR("regular"),
    ITALIC("italic"),
    BOLD("bold"),
}

package com.bradania.zotero.observability

/** Whether the guide was asked about on the bundled sample or the reader's own paper. */
enum class GuidePaper(val wire: String) {
    /**
     * The wire string is the key; renaming a constant does not change it.
     */
    SAMPLE("sample"),
    OWN("own"),
}

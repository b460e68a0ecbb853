package com.bradania.zotero.reader

// Default per-item lambda for lazy list items: yields no value for any item.
private object NoItemKey : (Any) -> Any? {
    /**
     * A null result lets a lazy list use its default position-based key.
     */
    override fun invoke(item: Any): Any? = null
}

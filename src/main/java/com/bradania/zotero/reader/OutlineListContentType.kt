package com.bradania.zotero.reader

// Lambda class: contentType for outline list items
class OutlineListContentType(
    private val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * Every outline row has a null content type; the lookup still throws for an out-of-range i.
     */
    override fun invoke(i: Int): Any? { items[i]; return null }
}

package com.bradania.zotero.export

/** The `zotero://select` link of an item: with a group id → groups path. */
internal fun zoteroSelectUri(itemKey: String, groupId: String?): String =
    if (groupId.isNullOrEmpty()) "zotero://select/library/items/$itemKey"
    else "zotero://select/groups/$groupId/items/$itemKey"

package com.bradania.zotero.webdav

/** `GET <itemKey>.prop` as text. */
internal suspend fun ZoteroWebDavFiles.readPropReply(itemKey: String): WebDavClient.Reply =
    client.getText(propUrl(itemKey), ZoteroWebDavFiles.PROP_ANSWERS, false)

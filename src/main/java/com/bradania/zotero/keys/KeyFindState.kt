package com.bradania.zotero.keys

/** How the reader's find bar stands at resolve time. */
enum class KeyFindState { ANY, OPEN, CLOSED }

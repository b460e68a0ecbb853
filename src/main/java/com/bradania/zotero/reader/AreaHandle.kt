package com.bradania.zotero.reader

/** Which part of a selected area annotation a drag grabbed. */
enum class AreaHandle { BODY, TOP_LEFT, TOP_RIGHT, BOTTOM_LEFT, BOTTOM_RIGHT }

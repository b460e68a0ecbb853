package com.bradania.zotero.reader

/** A value-free request to open the ink view. */
object InkOpenRequest : NextOpenRequest()

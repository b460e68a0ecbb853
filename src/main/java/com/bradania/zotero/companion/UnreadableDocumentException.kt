package com.bradania.zotero.companion

import java.io.IOException

/** The bytes are not a document of the format they were opened as, or it is damaged past reading. */
class UnreadableDocumentException(message: String, cause: Throwable? = null) : IOException(message, cause)

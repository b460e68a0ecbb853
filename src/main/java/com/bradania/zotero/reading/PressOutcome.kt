package com.bradania.zotero.reading

/** What a press ended up doing: a tap, or [OTHER] for any gesture other than a tap. */
enum class PressOutcome { TAP, OTHER }

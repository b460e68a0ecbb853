package com.bradania.zotero.reader

import com.bradania.zotero.annotations.GlyphAddressing
import com.bradania.zotero.annotations.StoredHighlight

/** Land glyph geometry onto freshly-read rows. */
suspend fun GlyphAddressing.landRows(rows: List<StoredHighlight>): List<StoredHighlight> = land(rows)

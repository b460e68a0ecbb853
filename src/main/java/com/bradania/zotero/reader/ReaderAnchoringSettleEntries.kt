package com.bradania.zotero.reader

import com.bradania.zotero.annotations.AnchorGlyphAddress
import com.bradania.zotero.annotations.GlyphAddressing

/**
 * Plan the glyph address entries for the current annotations' anchor subjects.
 */
internal suspend fun GlyphAddressing.settleEntries(
    anchoring: ReaderAnchoring,
    sha1: String,
): List<AnchorGlyphAddress.Entry> = plan(anchoring.annotations.anchorSubjects(), sha1)

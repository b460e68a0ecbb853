package com.bradania.zotero.reader

import com.bradania.zotero.help.HintCenter
import com.bradania.zotero.help.HintId

/** Record that the user has used the citations feature, for the hint system. */
internal fun recordCitationsHintUsed() {
    // Every call reaches HintCenter; nothing here limits it to the first use.
    HintCenter.featureUsed(HintId.CITATIONS)
}

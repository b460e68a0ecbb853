package com.bradania.zotero.reading

import com.bradania.zotero.annotations.StoredHighlight

/** Badge of a given kind over a group of saved annotations. */
data class ReadingBadge(val kind: String, val annotations: List<StoredHighlight>)

/*
 * Pairs an analytics source and mode with a suspend resolver that produces the query lazily.
 */
package com.bradania.zotero.similar

import com.bradania.zotero.observability.Analytics
import java.io.File

class SimilarRequest(
    val source: Analytics.RelatedSource,
    val mode: SimilarQuery.Mode,
    val from: File?,
    val resolve: suspend () -> SimilarQuery?,
)

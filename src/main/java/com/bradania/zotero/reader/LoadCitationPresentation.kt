/*
 * Fetches the citation presentation for a reference label from the controller's citations.
 */
package com.bradania.zotero.reader

import com.bradania.zotero.reading.citation.ReferenceCitationPresentation

private suspend fun loadCitationPresentation(controller: ReaderController, label: String): ReferenceCitationPresentation {
    return controller.citations.presentation(label)
}

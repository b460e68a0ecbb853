/*
 * Contract for turning a page's ink strokes into recognized page text.
 */
package com.bradania.zotero.handwriting

interface HandwritingRecognizing {
    val signature: String
    suspend fun recognize(strokes: List<InkStroke>): HandwritingPageText?
}

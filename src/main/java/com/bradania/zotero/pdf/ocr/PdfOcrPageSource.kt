/*
 * Supplies an OCR pipeline with page counts, visible-text counts, a content hash and recognized
 * lines for one open PDF. recognize renders a page once, lets the script chooser run the
 * recognizer on that bitmap per script, builds lines against the render frame, and records each
 * script tag whose pass completed.
 */
package com.bradania.zotero.pdf.ocr

import android.os.LocaleList
import com.bradania.zotero.pdf.OpenPdfDocument
import com.bradania.zotero.pdf.PdfContentHash
import java.io.File
import java.util.Locale
import kotlinx.coroutines.delay

class PdfOcrPageSource(
    private val document: OpenPdfDocument,
    private val pdfFile: File,
    private val readerBusy: () -> Boolean,
    languages: List<Locale> =
        LocaleList.getDefault().let { list -> (0 until list.size()).map { list[it] } },
) : OcrPageSource {
    private val recognizer = OcrRecognizer()
    private val chooser = OcrScriptChooser(OcrScriptChooser.startingScript(languages))
    // Insertion-ordered set, so languages lists each script tag once, in the order it was first
    // read.
    private val used = linkedSetOf<String>()
    override val languages: List<String> get() = used.toList()

    override suspend fun pageCount(): Int = document.pageCount()
    override suspend fun visibleTextCharacters(pageIndex: Int): Int =
        document.visibleTextCharacterCount(pageIndex)
    // An empty hash string is reported as null.
    override suspend fun contentSha1(): String? = PdfContentHash.sha1(pdfFile).ifEmpty { null }
    override suspend fun awaitIdle() {
        // Polls every 250 ms until the reader is no longer busy; returns at once if already idle.
        while (readerBusy()) delay(IDLE_POLL_MS)
    }
    override suspend fun recognize(pageIndex: Int): OcrPage {
        // A null render fails this page with IllegalStateException.
        val (bitmap, frame) = document.renderForRecognition(pageIndex, 2.5f, 2800)
            ?: error("page $pageIndex did not render")
        val lines = chooser.readPage { script ->
            val result = recognizer.read(bitmap, script)
            val built = OcrLineAssembler.lines(result, frame)
            used.add(script.tag)
            built
        }
        // Recycled only after the chooser finishes, because every script pass reads this same
        // bitmap.
        bitmap.recycle()
        return OcrPage(pageIndex, lines)
    }
    override fun close() = recognizer.close()

    private companion object {
        const val IDLE_POLL_MS = 250L
    }
}
